#!/usr/bin/env bash
# Extracts the AARs that Maven copied to target/aars/{main,test}, puts their classes on the
# class path (target/classes, target/test-classes) and builds resources with Debian's aapt2.
# usage: android-res.sh <framework-res.apk> <package> <minSdk> <targetSdk>
set -euo pipefail
FW=${1:-/usr/share/android-framework-res/framework-res.apk}
PKG=$2; MIN=${3:-24}; TARGET=${4:-35}
# the app's resource ids, kept at the values its code was written against
STABLE_IDS=$(dirname "$0")/stable-ids.txt; [ -f "$STABLE_IDS" ] || STABLE_IDS=
T=target
X=$T/aar-x            # extracted AARs
C=$T/aapt/compiled    # aapt2 compile output
GEN=$T/generated-sources/r
rm -rf "$X" "$T/aapt" "$GEN"
mkdir -p "$X/main" "$X/test" "$C" "$GEN" "$T/classes" "$T/test-classes"

extract() { # scope dest-classes-dir
  for aar in "$T/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$X/$1/$(basename "${aar%.aar}")"
    mkdir -p "$d"
    # exit code 11 = some of the listed names are absent from this AAR
    unzip -qq -o "$aar" classes.jar "libs/*.jar" "res/*" R.txt AndroidManifest.xml -d "$d" >/dev/null 2>&1 || [ $? -eq 11 ]
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -d "$2"; fi
    done
  done
}
extract main "$T/classes"
extract test "$T/test-classes"

# compile each library's res/ folder (aapt2 compile), remember its package for R classes
overlays=(); pkgs=()
for d in "$X/main"/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$C/$n.flata"
    overlays+=(-R "$C/$n.flata")
  fi
  if [ -s "$d/R.txt" ]; then
    grep -q 'package="' "$d/AndroidManifest.xml" || { echo "no package in $d/AndroidManifest.xml" >&2; exit 1; }
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)=$d/R.txt")
  fi
done
app=()
if [ -d src/main/res ]; then
  aapt2 compile --dir src/main/res -o "$C/app.flata"
  app=(-R "$C/app.flata")
fi
# Debian's framework-res.apk is Android 10 (API 29): it lacks android:attr/lStar (API 31) that
# androidx.core's values.xml references. Supply it from a tiny package named "android" whose
# attribute has the real framework id 0x01010647 (android.R.attr.lStar), as a second -I
# (skipped when the framework-res.apk already has it, e.g. Debian 13's Android 14 one). The manifest's
# android:dataExtractionRules (API 31) comes from the same stub, at its real id 0x0101063e.
includes=(-I "$FW")
if [ "$(aapt2 dump resources "$FW" | grep -c ' attr/lStar ' || true)" = 0 ]; then
  S=$T/aapt/android-stub
  mkdir -p "$S/res/values"
  cat > "$S/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
  cat > "$S/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <attr name="dataExtractionRules" format="reference"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
  aapt2 compile --dir "$S/res" -o "$S/stub.flata"
  aapt2 link --manifest "$S/AndroidManifest.xml" -o "$S/android-stub.apk" "$S/stub.flata"
  includes+=(-I "$S/android-stub.apk")
fi

# Manifest that is linked into resources.ap_ (Robolectric reads activities from the binary manifest in
# android_resource_apk): the app manifest plus androidx.activity.ComponentActivity, which
# createComposeRule() launches (what androidx.compose.ui:ui-test-manifest would merge in).
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" android:theme="@android:style/Theme.Material.Light.NoActionBar"/>\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt2 link "${includes[@]}" --manifest "$T/aapt/AndroidManifest.xml" \
  --min-sdk-version "$MIN" --target-sdk-version "$TARGET" --version-code 1 --version-name 1.0 \
  --warn-manifest-validation --auto-add-overlay "${overlays[@]}" "${app[@]}" \
  ${STABLE_IDS:+--stable-ids "$STABLE_IDS"} \
  --java "$GEN" --custom-package "$PKG" \
  --output-text-symbols "$T/aapt/R.txt" -o "$T/aapt/resources.ap_"
# library R classes: only each library's own symbols, with the ids of this link
python3 "$(dirname "$0")/gen-r.py" "$T/aapt/R.txt" "$GEN" "${pkgs[@]}"
# compile all R classes now, so kotlinc reads them as classes instead of parsing sources
find "$GEN" -name R.java > "$T/aapt/r-sources.txt"
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$T/aapt/r-sources.txt"
echo "aapt2: linked $(( ${#overlays[@]} / 2 )) library res folders, R classes for ${#pkgs[@]} packages"
