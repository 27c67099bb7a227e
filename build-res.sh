#!/usr/bin/env bash
# Run by Maven (generate-sources): unzips the AARs that the pom fetched, puts their classes into
# target/classes (the test-only ones into target/test-classes), and packages the app's and the
# libraries' res with Debian's aapt into target/resources.ap_, which Robolectric loads. aapt writes
# an R.java for each library; the app's own R.java is checked in and keeps its ids through public.xml.
set -euo pipefail
cd "$(dirname "$0")/target"
gen=generated-sources/r
rm -rf aar-x "$gen"
mkdir -p aar-x "$gen" classes test-classes
res=()
pkgs=()
for aar in aar/*.aar aar-test/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  out=classes
  [[ $aar == aar-test/* ]] && out=test-classes
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ -d "$dir/res" ] || continue
  # What aapt1 can't read in the libraries' res, fixed on the unzipped copies.
  find "$dir/res" -path '*/values*/*.xml' -exec perl -pi -e '
    s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<attr name="android:lStar"\s*/>}{<attr format="float" name="android_lStar"/>}g;
    s{(<attr\b[^>]*>)}{my $t = $1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t}ge;
  ' {} +
  find "$dir/res" -path '*/layout*/*.xml' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
  res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --auto-add-overlay --non-constant-id --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F resources.ap_
rm "$gen/ru/melrono/app/R.java"
