// The LAN session's student page: connects to the board's WebSocket server on this page's host,
// whose port the address's fragment (#<port>) gives, shows each text message it receives and sends
// what the student types.
'use strict';
(function () {
  var status = document.getElementById('status');
  var messages = document.getElementById('messages');
  var text = document.getElementById('text');
  var socket = new WebSocket('ws://' + location.hostname + ':' + location.hash.slice(1) + '/ws');
  socket.onopen = function () { status.textContent = 'Connected'; };
  socket.onclose = function () { status.textContent = 'Disconnected'; };
  socket.onmessage = function (event) {
    if (typeof event.data !== 'string') return;
    var item = document.createElement('li');
    item.textContent = event.data;
    messages.appendChild(item);
  };
  document.getElementById('send').addEventListener('submit', function (event) {
    event.preventDefault();
    if (text.value && socket.readyState === WebSocket.OPEN) {
      socket.send(text.value);
      text.value = '';
    }
  });
})();
