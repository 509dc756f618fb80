# Stand-in for the RenroNor IBM i client's install check; not the IBM i client. It checks that
# install/install.sh left a config with a region.
conf=$HOME/renronor/renronor.conf
if [ ! -f "$conf" ]; then
  echo "PMI_VERIFY_FAIL:$conf is missing"
  exit 1
fi
if ! grep -Eq '^region=(US|CA)$' "$conf"; then
  echo "PMI_VERIFY_FAIL:$conf has no region"
  exit 1
fi
echo "RenroNor IBM i client verified"
