# Stand-in for the RenroNor IBM i client's installer; not the IBM i client. It has nothing to
# compile: it writes the region and the claim token to $HOME/renronor/renronor.conf, mode 600.
# Usage: install.sh --token-file FILE --region US|CA [--source-install]
fail() {
  echo "PMI_INSTALL_FAIL_PHASE:$1"
  echo "$2"
  exit 2
}
token_file=
region=
while [ $# -gt 0 ]; do
  case "$1" in
    --token-file) token_file=$2; shift 2 ;;
    --region) region=$2; shift 2 ;;
    --source-install) shift ;;
    *) fail OPTIONS "unknown option: $1" ;;
  esac
done
[ -s "$token_file" ] || fail TOKEN "claim token file is missing or empty"
case "$region" in
  US|CA) ;;
  *) fail REGION "region must be US or CA, not '$region'" ;;
esac
dest=$HOME/renronor
umask 077
mkdir -p "$dest" || fail CONFIG "could not create $dest"
{ echo "region=$region"; echo "claimToken=$(head -n 1 "$token_file")"; } > "$dest/renronor.conf" \
  && chmod 600 "$dest/renronor.conf" || fail CONFIG "could not write $dest/renronor.conf"
echo "RenroNor IBM i client installed in $dest for region $region"
