#!/usr/bin/env bash
# Build step for Maven (generate-sources): puts the AARs' classes on the class path, writes R
# classes for their packages from R.txt, and packages the manifest and assets with aapt so that
# Robolectric finds them (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
work=$target/aar/unpacked
generated=$target/generated-sources/r
mkdir -p "$target/classes/com/android/tools"
# The AAR part runs again only when pom.xml changes, so a running start is left alone.
if [ ! -f "$work/.done" ] || [ pom.xml -nt "$work/.done" ]; then
rm -rf "$work" "$generated"
mkdir -p "$work" "$generated"
for aar in "$target"/aar/*.aar; do
  dir=$work/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../../$(basename "$aar")" classes.jar R.txt AndroidManifest.xml libs 2>/dev/null || true)
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "../../$jar")
  done
  rm -rf "$target/classes/META-INF"
done
# One R class per AAR package. Each resource name gets one application id (0x7f...), the same
# in every package, as a merged app would give it; styleable indices and arrays stay as given.
for dir in "$work"/*/; do
  [ -s "$dir/R.txt" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  echo "$package $dir/R.txt"
done | sort -u -k1,1 | awk '
  { package = $1; file = $2; out = "'"$generated"'/" package
    print "package " package ";\npublic final class R {" > out
    delete lines
    while ((getline line < file) > 0) {
      split(line, f, " "); type = f[2]; name = f[3]
      if (f[1] == "int" && type != "styleable") {
        if (!((type, name) in ids)) {
          if (!(type in types)) types[type] = ++typeCount
          ids[type, name] = sprintf("0x7f%02x%04x", types[type], ++counts[type])
        }
        value = ids[type, name]
      } else { value = line; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", value) }
      lines[type] = lines[type] "    public static " (f[1] == "int" ? "int " : "int[] ") name " = " value ";\n"
    }
    close(file)
    for (type in lines) print "  public static final class " type " {\n" lines[type] "  }" > out
    print "}" > out
    close(out)
  }'
# javac wants each class under its package path.
for file in "$generated"/*; do
  package=$(basename "$file")
  mkdir -p "$generated/${package//.//}"
  mv "$file" "$generated/${package//.//}/R.java"
done
touch "$work/.done"
fi
# Written aside and renamed, so that a running start keeps reading the one it opened.
aapt package -f -M src/main/AndroidManifest.xml -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_.new"
mv "$target/resources.ap_.new" "$target/resources.ap_"
echo "android_resource_apk=$PWD/$target/resources.ap_" > "$target/classes/com/android/tools/test_config.properties"
# A local TLS identity for the code's fixed https hosts, and a hosts file mapping them to 127.0.0.1.
# Tests and the start command use them through JVM settings (README).
tls=$target/tls
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  names="appsite.example staging.appsite.example release-page.example assets-a.example assets-b.example portal.example staging.portal.example"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=inboard-local -keyout "$tls/key.pem" \
    -out "$tls/cert.pem" -addext "subjectAltName=$(printf 'DNS:%s,' $names | sed 's/,$//')" 2>/dev/null
  cat "$tls/key.pem" "$tls/cert.pem" > "$tls/server.pem"
  openssl pkcs12 -export -in "$tls/cert.pem" -inkey "$tls/key.pem" -passout pass:inboard -out "$tls/server.p12"
  keytool -importcert -noprompt -alias local -file "$tls/cert.pem" -keystore "$tls/trust.p12" \
    -storetype PKCS12 -storepass inboard >/dev/null
  for name in $names; do echo "127.0.0.1 $name"; done > "$tls/hosts"
fi
