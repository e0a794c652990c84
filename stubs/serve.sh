#!/bin/sh
# Stand-in for the media host that serves the playlist's tracks: a plain static file server over
# the placeholder audio files in media/, on this machine at the port that media_folder_url names.
cd "$(dirname "$0")/media" && exec python3 -m http.server 8765 --bind 127.0.0.1
