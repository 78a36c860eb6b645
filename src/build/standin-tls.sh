#!/usr/bin/env bash
# Makes a throwaway certificate for the stand-in servers (stubs/): a key store the stand-in serves
# and a trust store the test JVM trusts, for the transcription server's and OpenAI's names.
# Args: <target dir> <password>
set -euo pipefail
target=$1; pass=$2
mkdir -p "$target"
rm -f "$target/standin-tls.p12" "$target/standin-trust.p12" "$target/standin.cer"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 30 \
  -dname "CN=api.service.example" -ext "SAN=dns:api.service.example,dns:api.openai.com" \
  -keystore "$target/standin-tls.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass" 2>/dev/null
keytool -exportcert -alias standin -keystore "$target/standin-tls.p12" -storepass "$pass" -file "$target/standin.cer" 2>/dev/null
keytool -importcert -noprompt -alias standin -file "$target/standin.cer" \
  -keystore "$target/standin-trust.p12" -storetype PKCS12 -storepass "$pass" 2>/dev/null
