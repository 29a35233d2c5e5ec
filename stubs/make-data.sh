#!/usr/bin/env bash
# Makes the stand-in's data in stubs/data (run once; the files are committed): a trusted CA with
# its CRL, four PKCS#12 keystores (valid, expired, revoked, untrusted), the TLS and TSA keystores,
# and copies the TLS certificate to the app's asset that DigitalSignatureClient pins.
set -euo pipefail
cd "$(dirname "$0")" && rm -rf data && mkdir -p data && cd data
tmp=$(mktemp -d) && trap 'rm -rf "$tmp"' EXIT
touch "$tmp/index.txt" && echo 1000 > "$tmp/serial" && echo 1000 > "$tmp/crlnumber"
cat > "$tmp/ca.cnf" <<CNF
[ca]
default_ca = ca_section
[ca_section]
database = $tmp/index.txt
new_certs_dir = $tmp
serial = $tmp/serial
crlnumber = $tmp/crlnumber
certificate = ca.crt
private_key = $tmp/ca.key
default_md = sha256
default_crl_days = 7300
policy = any
unique_subject = no
[any]
commonName = supplied
[user_ext]
keyUsage = critical, digitalSignature, nonRepudiation
[tsa_ext]
extendedKeyUsage = critical, timeStamping
CNF
ca() { openssl ca -batch -notext -config "$tmp/ca.cnf" "$@" 2>/dev/null; }
key() { openssl req -newkey rsa:2048 -nodes -keyout "$tmp/$1.key" -out "$tmp/$1.csr" -subj "/CN=$2" 2>/dev/null; }
p12() { openssl pkcs12 -export -in "$tmp/$1.crt" -inkey "$tmp/$1.key" -certfile "$3" -name "$1" -passout "pass:$2" -out "$1.p12"; }

openssl req -x509 -newkey rsa:2048 -nodes -keyout "$tmp/ca.key" -out ca.crt -days 7300 -subj "/CN=eFirma CA de pruebas" 2>/dev/null
key valid "Firmante Valido";     ca -extensions user_ext -days 7300 -in "$tmp/valid.csr" -out "$tmp/valid.crt"
key expired "Firmante Caducado"; ca -extensions user_ext -startdate 20200101000000Z -enddate 20210101000000Z -in "$tmp/expired.csr" -out "$tmp/expired.crt"
key revoked "Firmante Revocado"; ca -extensions user_ext -days 7300 -in "$tmp/revoked.csr" -out "$tmp/revoked.crt"
key tsa "eFirma TSA de pruebas"; ca -extensions tsa_ext -days 7300 -in "$tmp/tsa.csr" -out "$tmp/tsa.crt"
ca -revoke "$tmp/revoked.crt" && ca -gencrl -out ca.crl
p12 valid valid123 ca.crt; p12 expired expired123 ca.crt; p12 revoked revoked123 ca.crt; p12 tsa standin ca.crt

# a CA that the stand-in does not trust, and a signer it issued
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$tmp/other.key" -out "$tmp/other.crt" -days 7300 -subj "/CN=Otra CA" 2>/dev/null
key untrusted "Firmante No Confiable"
openssl x509 -req -in "$tmp/untrusted.csr" -CA "$tmp/other.crt" -CAkey "$tmp/other.key" -CAcreateserial -days 7300 -out "$tmp/untrusted.crt" 2>/dev/null
p12 untrusted untrusted123 "$tmp/other.crt"

# TLS for the service's host name; the app pins this certificate
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$tmp/tls.key" -out "$tmp/tls.crt" -days 7300 \
  -subj "/CN=sign-server.example" -addext "subjectAltName=DNS:sign-server.example" 2>/dev/null
openssl pkcs12 -export -in "$tmp/tls.crt" -inkey "$tmp/tls.key" -name tls -passout pass:standin -out tls.p12
mkdir -p ../../src/main/assets/ssl_certificates && cp "$tmp/tls.crt" ../../src/main/assets/ssl_certificates/softel_ssl_certificate.crt
