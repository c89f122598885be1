#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path (target/classes), and compiles the app's and the
# libraries' resources with Debian's aapt (v1) into target/resources.ap_ and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."

target=target
framework=/usr/share/android-framework-res/framework-res.apk
generated=$target/generated-sources/aapt
app_r=src/main/java/io/galvotro/iptvbuddy/viewer/R.java

mkdir -p "$target/classes"
rm -rf "$target/aar-unpacked" "$generated"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"
  done
  [ -d "$dir/res" ] || continue
  # aapt v1 does not read some aapt2-only syntax of the libraries.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  res_args+=(-S "$dir/res")
  # Only the libraries whose classes read their own R need an R class.
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -f "$dir/classes.jar" ] && { unzip -p "$dir/classes.jar" || true; } | grep -aq "${package//.//}/R\\$"; then
    packages+=("$package")
  fi
done

mkdir -p "$generated"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_" -J "$generated"

# The checked-in R.java stays the app's R; aapt's copy must hold the same ids.
generated_r=$generated/io/galvotro/iptvbuddy/viewer/R.java
ids() { grep -o 'int [a-z_0-9]* *= *0x[0-9a-f]*' "$1" | tr -d ' ' | sort; }
missing=$(comm -23 <(ids "$app_r") <(ids "$generated_r"))
if [ -n "$missing" ]; then
  echo "aapt gave other ids than R.java for: $missing" >&2
  exit 1
fi
rm "$generated_r"
