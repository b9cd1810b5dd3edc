#!/usr/bin/env bash
# Prepares Android bits for a plain-Maven build (run by exec-maven-plugin at generate-sources):
#  1. explodes every AAR listed by maven-dependency-plugin:build-classpath in
#     target/aar/main.txt (compile+runtime scope) and target/aar/test.txt (test scope only);
#  2. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes resp. target/test-classes,
#     which Maven already puts on the compile/test class paths (so javac, kotlinc and surefire see them);
#  3. copies the AARs' res/ folders, patched for Debian's aapt (v1, Android 10) and
#     framework-res.apk (API 29), and links them with the app's res/ into target/resources.ap_,
#     generating a full R.java for the manifest package and for EXTRA_PACKAGES, and a small R.java
#     (its own symbols, final ids) for every AAR package whose R.txt is not empty;
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
#
# usage: android-res.sh BASEDIR BUILD_DIR [EXTRA_PACKAGES] [PINNED_R] [R_PACKAGE]
#   EXTRA_PACKAGES  colon-separated packages that get a full R besides the manifest package
#   PINNED_R        colon-separated hand-written R.java files (relative to BASEDIR) whose fixed ids
#                   aapt must keep: a public.xml is generated from them for the names res/ defines
#                   (their package gets no R)
#   R_PACKAGE       the package of the full R that aapt writes in place of the manifest package's
set -euo pipefail

BASE=$(cd "$1" && pwd)
OUT=$(mkdir -p "$2" && cd "$2" && pwd)
EXTRA=${3:-}
PINNED=${4:-}
RPKG=${5:-}
HERE=$(cd "$(dirname "$0")" && pwd)
MANIFEST=${ANDROID_MANIFEST:-$BASE/src/main/AndroidManifest.xml}
APP_RES=${ANDROID_RES:-$BASE/src/main/res}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=$OUT/generated-sources/r
EXPLODED=$OUT/aar/exploded
APK=$OUT/resources.ap_

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-res.sh: '$tool' not found: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$EXPLODED" "$GEN" "$OUT/aar/public-res" "$OUT/aar/ids-res"
mkdir -p "$EXPLODED" "$GEN" "$OUT/classes" "$OUT/test-classes"

# --- 1+2: explode AARs, put their classes on the class paths ---------------------------------
explode() { # $1 = list file written by dependency:build-classpath, $2 = classes destination
  local aar d j
  [ -f "$1" ] || return 0
  for aar in $(tr ':' ' ' < "$1"); do
    # <last part of the groupId>_<artifactId>-<version>, e.g. mlkit_common-18.11.0
    d=$EXPLODED/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")_$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ "$2" = "$OUT/classes" ] && touch "$d/.main"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
  # a multi-release or modular library jar must not turn the class folder into a module
  rm -rf "$2/module-info.class" "$2/META-INF/versions"
}
explode "$OUT/aar/main.txt" "$OUT/classes"
explode "$OUT/aar/test.txt" "$OUT/test-classes"

# --- 3: library resources, patched for aapt v1 + API 29 ----------------------------------------
S_ARGS=()
declare -A LIB_RTXT=()   # package -> R.txt files of the AARs with that package
for d in "$EXPLODED"/*/; do
  d=${d%/}
  # only main-scope AARs take part in resource linking
  [ -e "$d/.main" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # resources for API > 29 cannot link against framework-res.apk (API 29): drop them
    find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])([-].*)?$' -exec rm -rf {} +
    # aapt v1 does not know <id name=".."/>, nor formats on android: attrs inside declare-styleable
    # (constraintlayout), nor android:lStar (API 31; core >= 1.7): keep the R field name
    # <Styleable>_android_lStar that the library's code reads by declaring a local attr "android_lStar";
    # nor a percentage in <dimen> (material): write it as an <item type="dimen" format="fraction">.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"[[:space:]]*/>#<attr name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<dimen name="([^"]+)">([-0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    S_ARGS+=(-S "$d/res")
  fi
  # the library's code reads <pkg>.R: needed when the library has resource symbols
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then LIB_RTXT[$pkg]="${LIB_RTXT[$pkg]:-} $d/R.txt"; fi
done

# the app's own res/ comes first: the first -S wins (the rest are overlays)
RES_ARGS=()
[ -d "$APP_RES" ] && RES_ARGS+=(-S "$APP_RES")
if [ -n "$PINNED" ]; then
  mkdir -p "$OUT/aar/public-res/values"
  # a pinned name needs a resource behind it: keep the names that the app's res/ defines
  (cd "$BASE" && awk -f "$HERE/r-to-public.awk" ${PINNED//:/ }) | while IFS= read -r line; do
    t=$(sed -n 's/.*type="\([^"]*\)".*/\1/p' <<<"$line"); n=$(sed -n 's/.* name="\([^"]*\)".*/\1/p' <<<"$line")
    if [ -z "$t" ] || ls "$APP_RES/$t"*/"$n".* >/dev/null 2>&1 \
       || grep -qs "<$t [^>]*name=\"$n\"" "$APP_RES"/values*/*.xml; then echo "$line"; fi
  done > "$OUT/aar/public-res/values/public.xml"
  RES_ARGS+=(-S "$OUT/aar/public-res")
fi
# aapt v1 rejects "@id/x" used before "@+id/x" in the same file (aapt2 does not): declare every id
# that any layout/menu/xml mentions in one generated values file, linked last
IDS=$OUT/aar/ids-res
mkdir -p "$IDS/values"
DIRS=()
for r in "${RES_ARGS[@]}" "${S_ARGS[@]}"; do [ "$r" = -S ] || DIRS+=("$r"); done
{
  echo '<resources>'
  { grep -rhoE --include='*.xml' '"@\+?id/[A-Za-z0-9_.]+"' "${DIRS[@]}" || true; } \
    | sed -E 's#"@\+?id/([^"]+)"#  <item type="id" name="\1"/>#' | sort -u
  echo '</resources>'
} > "$IDS/values/ids.xml"
S_ARGS+=(-S "$IDS")
ASSET_ARGS=()
[ -d "$BASE/src/main/assets" ] && ASSET_ARGS+=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${S_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" --output-text-symbols "$OUT" \
  ${RPKG:+--custom-package "$RPKG"} ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$APK"

# small R classes for the libraries (only their own symbols, final ids from $OUT/R.txt), as AGP does;
# the app package and EXTRA packages got a full R from aapt above.
PKG_APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
for pkg in "${!LIB_RTXT[@]}"; do
  case ":$PKG_APP:$RPKG:$EXTRA:" in *":$pkg:"*) continue;; esac
  dir=$GEN/${pkg//.//}
  mkdir -p "$dir"
  # shellcheck disable=SC2086
  cat ${LIB_RTXT[$pkg]} | awk -v pkg="$pkg" -f "$HERE/r-from-txt.awk" "$OUT/R.txt" - > "$dir/R.java"
done

# --- 4: Robolectric build-system API file ------------------------------------------------------
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$PKG_APP
EOF
echo "android-res.sh: $(ls "$EXPLODED"/*/.main | wc -l) main AARs, $(ls -d "$EXPLODED"/*/ | wc -l) in all, full R for ${RPKG:-$PKG_APP}${EXTRA:+:$EXTRA}, small R for ${#LIB_RTXT[@]} library packages -> $GEN"
