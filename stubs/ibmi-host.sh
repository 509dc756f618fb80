#!/usr/bin/env bash
# Stand-in for the customer's IBM i SSH host; not an IBM i. It is Debian's OpenSSH server on
# 127.0.0.1:2222 with a local user and password, and /QOpenSys/usr/bin/sh (IBM i's PASE shell path)
# linked to /bin/sh, so the installer's preflight, SFTP upload and install commands run against it.
# Needs root. Prints the host, port, user and password it serves.
set -euo pipefail
HOST=127.0.0.1
PORT=2222
USER_NAME=ibmiuser
PASSWORD=ibmi-stand-in
STATE=/var/lib/renronor-ibmi-host

if [ ! -x /usr/sbin/sshd ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q
  apt-get install -y -q openssh-server
fi
id "$USER_NAME" >/dev/null 2>&1 || useradd -m -s /bin/sh "$USER_NAME"
echo "$USER_NAME:$PASSWORD" | chpasswd
mkdir -p /QOpenSys/usr/bin
ln -sf /bin/sh /QOpenSys/usr/bin/sh

mkdir -p "$STATE" /run/sshd
[ -f "$STATE/ssh_host_ecdsa_key" ] || ssh-keygen -q -t ecdsa -b 256 -N '' -f "$STATE/ssh_host_ecdsa_key"
cat > "$STATE/sshd_config" <<CONF
ListenAddress $HOST
Port $PORT
HostKey $STATE/ssh_host_ecdsa_key
PidFile $STATE/sshd.pid
PasswordAuthentication yes
UsePAM no
Subsystem sftp internal-sftp
CONF
if ! (exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null; then
  /usr/sbin/sshd -f "$STATE/sshd_config"
fi
echo "IBM i stand-in: host $HOST port $PORT user $USER_NAME password $PASSWORD"
