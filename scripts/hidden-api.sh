#!/usr/bin/env bash
# android-all holds Android's hidden APIs too: its Context and ContextWrapper have a hidden
# `UserHandle getUser()`, which clashes at compile time with App.getUser() (returning the app's
# User); at run time the JVM tells the two apart by return type. For javac only, copies of those
# two classes with the hidden method renamed are put first on the class path (the output
# directory), and taken away again before anything runs.
#   bash scripts/hidden-api.sh add <classes dir> <android-all jar>
#   bash scripts/hidden-api.sh remove <classes dir>
set -euo pipefail
action=$1
dir=$2
classes=(android/content/Context.class android/content/ContextWrapper.class)
if [ "$action" = add ]; then
  mkdir -p "$dir"
  unzip -qq -o "$3" "${classes[@]}" -d "$dir"
  for c in "${classes[@]}"; do
    # constant-pool entry: tag 1 (Utf8), length 7, "getUser" -> "hidUser" (getUserId etc. untouched)
    perl -0777 -pi -e 's/\x01\x00\x07getUser/\x01\x00\x07hidUser/g' "$dir/$c"
  done
else
  for c in "${classes[@]}"; do rm -f "$dir/$c"; done
fi
