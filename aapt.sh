#!/bin/bash
# Maven puts no aar on a class path and has no Android resource step: this unpacks each aar that
# target/aar holds, puts its classes in target/classes, and builds R and the resource apk with aapt.
set -e
cd target
rm -rf aars gen && mkdir -p aars gen classes
res=() packages=()
for aar in aar/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
# aapt v1 knows only the long form of an id item.
grep -rl '<id name=' aars | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  -J gen --extra-packages "$extra" -F drawing-overlay.apk
javac -nowarn -d classes $(find gen -name R.java)
