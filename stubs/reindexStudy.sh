#!/bin/sh
# Stand-in for the reindex program (indexes a study's objects again): records its arguments.
line="$(date '+%Y-%m-%d %H:%M:%S') reindexStudy.sh $*"
if [ -n "$LOG_HOME" ]; then
    echo "$line" >> "$LOG_HOME/reindex.log"
else
    echo "$line" >&2
fi
