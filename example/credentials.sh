#!/usr/bin/env bash
# Makes test credentials with keytool in the folder <dir>: a CA (ca.p12), a node PKCS#12
# signed by it (node.p12, password $NODE_CRED_PASSWORD), a user PKCS#12 signed by it
# (user.p12, password secmgmt), and the CA as PEM in corba_peers/ca.trustedCert.
# Usage: NODE_CRED_PASSWORD=<password> bash example/credentials.sh <dir>
set -euo pipefail
node_password=${NODE_CRED_PASSWORD:?set NODE_CRED_PASSWORD}
mkdir -p "$1/corba_peers"
cd "$1"
keytool=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
"$keytool" -genkeypair -keystore ca.p12 -storepass secmgmt -alias ca -keyalg RSA \
  -dname "CN=CSU Test CA,O=Elnolia" -ext bc:c -validity 365
"$keytool" -exportcert -rfc -keystore ca.p12 -storepass secmgmt -alias ca -file corba_peers/ca.trustedCert
for entry in "node:$node_password" "user:secmgmt"; do
  name=${entry%%:*} password=${entry#*:}
  "$keytool" -genkeypair -keystore $name.p12 -storepass "$password" -alias $name -keyalg RSA \
    -dname "CN=$name,O=Elnolia" -validity 365
  # the CA signs the request; the reply holds the whole chain: the certificate, then the CA
  "$keytool" -certreq -keystore $name.p12 -storepass "$password" -alias $name \
    | "$keytool" -gencert -rfc -keystore ca.p12 -storepass secmgmt -alias ca -validity 365 > $name.chain
  cat corba_peers/ca.trustedCert >> $name.chain
  "$keytool" -importcert -noprompt -keystore $name.p12 -storepass "$password" -alias $name -file $name.chain
  rm $name.chain
done
