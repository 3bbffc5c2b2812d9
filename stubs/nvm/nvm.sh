# Stand-in for nvm, the Node Version Manager, which is cloned from GitHub and downloads Node.js
# builds, neither reachable here. It defines the nvm function for the two calls that
# fi.valnotia.script.app.Nvm makes, and installs this machine's own Node.js, laid out as Node.js
# lays itself out: versions/node/vX.Y.Z/bin/node, and bin/npm linking to npm's CLI under that
# version's lib/node_modules, so that "node bin/npm install -g" installs into that version.

# nvm version V: the installed version that matches V (for example "20" matches v20.20.2), or N/A.
# nvm install V: installs this machine's Node.js when it matches V, else fails.
nvm() {
    local versions="${NVM_DIR:-$HOME/.nvm}/versions/node"
    case "$1" in
        version)
            nvm_match "$2" $(ls "$versions" 2>/dev/null)
            ;;
        install)
            local node own npm
            node=$(command -v node) || { echo "No Node.js on this machine" >&2; return 1; }
            own=$("$node" --version)
            if [ "$(nvm_match "$2" "$own")" != "$own" ]; then
                echo "Version '$2' not found: this machine has Node.js $own" >&2
                return 1
            fi
            if [ ! -x "$versions/$own/bin/node" ]; then
                npm=$(dirname "$(dirname "$(readlink -f "$(command -v npm)")")")
                mkdir -p "$versions/$own/bin" "$versions/$own/lib/node_modules"
                cp "$node" "$versions/$own/bin/node"
                cp -r "$npm" "$versions/$own/lib/node_modules/npm"
                ln -sfn ../lib/node_modules/npm/bin/npm-cli.js "$versions/$own/bin/npm"
                ln -sfn ../lib/node_modules/npm/bin/npx-cli.js "$versions/$own/bin/npx"
            fi
            echo "Now using node $own"
            ;;
        *)
            echo "nvm stand-in: '$1' is not supported" >&2
            return 1
            ;;
    esac
}

# Prints the highest of the given versions that matches the wanted one, or N/A.
nvm_match() {
    local wanted=${1#v} found
    shift
    found=$(printf '%s\n' "$@" | grep -E "^v${wanted//./\\.}(\.|$)" | sort -V | tail -n 1)
    echo "${found:-N/A}"
}
