#!/usr/bin/env bash
# Plain stand-in for Hadoop's sbin/stop-all.sh: Hadoop is a host program that is not rebuilt here.
# It stops nothing and says so.
echo "stop-all.sh stand-in: no Hadoop here, nothing stopped"
