#!/bin/bash
# Build step of android-libs (run by exec-maven-plugin), in place of the Android Gradle plugin:
#   prepare.sh res     : unpack the AARs, mend what Debian's aapt (v1) rejects, run aapt -> resources.ap_ + R.java
#   prepare.sh classes : put the AARs' classes (classes.jar, libs/*.jar) and Robolectric's test_config.properties
#                        into the module's classes
# Environment: TARGET, MANIFEST, RES, ASSETS, FRAMEWORK, APP_PACKAGE, EXTRA_PACKAGES (set by the pom).
set -euo pipefail
shopt -s nullglob
MANIFEST=$(realpath -m "$MANIFEST") RES=$(realpath -m "$RES") ASSETS=$(realpath -m "$ASSETS")
cd "$TARGET"

unpack() { # $1 = folder of .aar files -> unpacked/<name>/ (only when missing or older than the .aar)
  for aar in "$1"/*.aar; do
    d=unpacked/$(basename "$aar" .aar)
    [ -f "$d/.stamp" ] && [ "$d/.stamp" -nt "$aar" ] && continue
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    if [ -d "$d/res" ]; then
      # aapt v1 knows <item type="id">, not <id>; and no format on android: attrs inside declare-styleable
      { grep -rlE '<id |format=' "$d/res" --include='*.xml' || true; } | xargs -r sed -i -E \
        -e 's#<id (name="[^"]*")[[:space:]]*/>#<item type="id" \1/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g'
    fi
    touch "$d/.stamp"
  done
}

case "$1" in
res)
  unpack aars
  # ids referenced before defined (material): one extra res folder declaring every id of the AARs' R.txt
  mkdir -p ids-res/values
  { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    find unpacked -maxdepth 2 -name R.txt -exec cat {} + | awk '$2 == "id" { print $3 }' | sort -u | sed 's#.*#<item type="id" name="&"/>#'
    echo '</resources>'; } > ids-res/values/ids.xml
  args=() packages=() rtxt=()
  [ -d "$RES" ] && args+=(-S "$RES")
  for d in unpacked/*/; do
    [ -d "$d/res" ] && args+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)") rtxt+=("$d/R.txt")
    fi
  done
  args+=(-S ids-res)
  [ -d "$ASSETS" ] && args+=(-A "$ASSETS")
  rm -rf gen.new symbols; mkdir -p gen.new symbols
  aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" -M "$MANIFEST" "${args[@]}" \
    --extra-packages "$EXTRA_PACKAGES" --output-text-symbols symbols -J gen.new -F resources.ap_
  # each AAR package's R: the symbols of its R.txt with their final values (as the Android Gradle plugin makes it)
  for i in "${!packages[@]}"; do
    pkg=${packages[$i]}; dir=gen.new/${pkg//.//}; mkdir -p "$dir"
    awk 'NR == FNR { v[$2 " " $3] = $0; next } ($2 " " $3) in v { print v[$2 " " $3] }' symbols/R.txt "${rtxt[$i]}" |
      sort -s -k2,2 | awk -v pkg="$pkg" 'BEGIN { print "package " pkg ";\npublic final class R {" }
        $2 != t { if (t) print "  }"; t = $2; print "  public static final class " t " {" }
        { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); print "    public static final " $1 " " $3 " = " v ";" }
        END { if (t) print "  }"; print "}" }' > "$dir/R.java"
  done
  # keep unchanged R.java files untouched so that javac skips them
  mkdir -p gen
  (cd gen.new && find . -name '*.java') | while read -r f; do
    cmp -s "gen.new/$f" "gen/$f" || { mkdir -p "$(dirname "gen/$f")"; cp "gen.new/$f" "gen/$f"; }
  done
  (cd gen && find . -name '*.java') | while read -r f; do [ -f "gen.new/$f" ] || rm "gen/$f"; done
  ;;
classes)
  for d in unpacked/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d classes
    done
  done
  rm -f classes/META-INF/MANIFEST.MF
  mkdir -p classes/com/android/tools
  printf '%s\n' "android_resource_apk=$TARGET/resources.ap_" "android_merged_manifest=$MANIFEST" \
    "android_merged_assets=$ASSETS" "android_custom_package=$APP_PACKAGE" > classes/com/android/tools/test_config.properties
  ;;
esac
