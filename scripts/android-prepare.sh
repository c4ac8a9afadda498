#!/usr/bin/env bash
# Turns the AAR dependencies that Maven resolved into something javac, aapt and
# Robolectric can use, then compiles the Android resources with Debian's aapt.
#
# Run by exec-maven-plugin in the generate-sources phase:
#   bash scripts/android-prepare.sh <project basedir> <project build directory>
#
# Inputs, written just before by maven-dependency-plugin:build-classpath:
#   <build>/aars.txt        compile/runtime-scope AARs, ':'-separated, Maven class path order
#   <build>/test-aars.txt   test-scope-only AARs (androidx.test:monitor, ...)
# Outputs:
#   <build>/aar/<name>/               each AAR unpacked
#   <build>/classes/                  classes.jar (+ libs/*.jar) of every compile AAR
#   <build>/test-classes/             classes.jar of every test-only AAR
#   <build>/generated-sources/aapt/   R.java for the app and for every AAR package whose
#                                     classes reference their own R (added as a source root)
#   <build>/resources.ap_             resource table + binary manifest + assets, loaded by
#                                     Robolectric via com/android/tools/test_config.properties
set -euo pipefail

base=$1
build=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$framework" ]; then
  echo "android-prepare: needs Debian's aapt and $framework:" >&2
  echo "  apt-get update && apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

res_args=()
# the app's own mobile library (widgets, photo picker) reads its R from the same aapt run
extra_pkgs=(com.aldelin.mobilelibrary)

# $1: list file, $2: where the classes go, $3: "main" to collect res/ and R packages
unpack_list() {
  local list=$1 dest=$2 kind=$3 aar dir pkg
  [ -s "$list" ] || return 0
  mkdir -p "$dest"
  IFS=: read -r -a aars < <(tr -d "\n" < "$list") || true
  for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    # numbered: two AARs may share a file name (android.arch.core:runtime and
    # android.arch.lifecycle:runtime are both runtime-1.1.1.aar)
    n=$((n + 1))
    dir=$build/aar/$(printf '%03d' "$n")-$(basename "$aar" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      # exit 1 = warnings only (e.g. an empty jar)
      unzip -qq -o "$jar" -d "$dest" || [ $? -eq 1 ]
    done
    rm -f "$dest"/META-INF/MANIFEST.MF "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA
    [ "$kind" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q;}' "$dir/AndroidManifest.xml")
    # The library needs an R class of its own package iff its bytecode refers to one.
    # (grep -c, not -q: with pipefail, -q's early exit kills unzip with SIGPIPE = "no match")
    if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ] \
        && [ "$(unzip -p "$dir/classes.jar" | grep -a -c -F "${pkg//.//}/R\$")" != 0 ]; then
      case " ${extra_pkgs[*]:-} " in *" $pkg "*) ;; *) extra_pkgs+=("$pkg") ;; esac
    fi
  done
}

rm -rf "$build/aar"
n=0
unpack_list "$build/aars.txt" "$build/classes" main
unpack_list "$build/test-aars.txt" "$build/test-classes" test

gen=$build/generated-sources/aapt
rm -rf "$gen"
mkdir -p "$gen"

args=(package -f -m --auto-add-overlay
  -M "$manifest"
  -S "$base/src/main/res" "${res_args[@]}"
  -I "$framework"
  -J "$gen"
  -F "$build/resources.ap_")
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
if [ ${#extra_pkgs[@]} -gt 0 ]; then
  args+=(--extra-packages "$(IFS=:; echo "${extra_pkgs[*]}")")
fi

echo "android-prepare: aapt ${args[*]}"
aapt "${args[@]}"
