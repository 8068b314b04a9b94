#!/bin/sh
# Stand-in for the upload program (sends a study folder to another device's server): records its arguments.
# Arguments: study folder, device, server, user [, option]
line="$(date '+%Y-%m-%d %H:%M:%S') upload.sh $*"
if [ -n "$LOG_HOME" ]; then
    echo "$line" >> "$LOG_HOME/upload.log"
else
    echo "$line" >&2
fi
