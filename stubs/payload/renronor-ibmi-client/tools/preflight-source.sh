# Stand-in for the RenroNor IBM i client's source preflight; not the IBM i client. It checks that
# the unpacked client is whole before install/install.sh runs.
root=$(dirname "$0")/..
for f in install/install.sh tools/verify-install.sh; do
  if [ ! -f "$root/$f" ]; then
    echo "PMI_PREFLIGHT_FAIL:payload is missing $f"
    exit 1
  fi
done
echo "RenroNor IBM i client payload is complete"
