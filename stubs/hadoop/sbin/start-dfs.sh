#!/usr/bin/env bash
# Plain stand-in for Hadoop's sbin/start-dfs.sh: Hadoop is a host program that is not rebuilt here.
# It starts nothing and says so.
echo "start-dfs.sh stand-in: no Hadoop here, nothing started"
