#!/usr/bin/env bash
# Does what the Android build does with the AAR libraries: unpacks each one, puts its classes.jar
# into target/classes, and has Debian's aapt compile the app's resources with theirs into
# target/resources.ap_ and write the libraries' R classes. The app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aar gen=target/generated-sources/aapt
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" target/classes
res=() packages=()
for aar in target/aar-deps/*.aar; do
  dir="$aars/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d target/classes; fi
  if [ -d "$dir/res" ]; then
    # aapt 1 reads an id only as <item type="id" name="…"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$gen/com/teltavio/cellfinder/R.java"
