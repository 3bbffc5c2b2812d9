#!/usr/bin/env bash
# Test data: makes in $1 a package valnotia-test-hello_1.0_all.deb, a flat apt repository
# holding it (Packages, Release, InRelease signed with a throwaway gpg key) and that key as key.asc.
set -euo pipefail
repo=$1
work=$(mktemp -d)
mkdir -p "$work/pkg/DEBIAN" "$work/pkg/usr/share/valnotia-test-hello" "$repo"
cat > "$work/pkg/DEBIAN/control" <<CONTROL
Package: valnotia-test-hello
Version: 1.0
Architecture: all
Maintainer: Test <test@localhost>
Description: package for the library's tests
CONTROL
echo hello > "$work/pkg/usr/share/valnotia-test-hello/hello"
dpkg-deb --root-owner-group --build "$work/pkg" "$repo/valnotia-test-hello_1.0_all.deb" >/dev/null
cd "$repo"
apt-ftparchive packages . > Packages
apt-ftparchive release . > Release
export GNUPGHOME=$work/gnupg
mkdir -m 700 "$GNUPGHOME"
gpg --batch --quiet --pinentry-mode loopback --passphrase '' --quick-gen-key 'Test <test@localhost>' ed25519 sign never
gpg --batch --quiet --clearsign -o InRelease Release
gpg --armor --export > key.asc
gpgconf --kill all
rm -rf "$work"
