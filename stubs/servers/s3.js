// Replacement for Amazon S3, where S3ClientUtil uploads, downloads and deletes the photos of
// journal entries, members, receipts and recipes: @20minutes/s3rver, an S3-compatible server (a
// fork of s3rver that decodes the SDK's aws-chunked uploads), keeping the objects in a temporary
// folder that is removed when the server stops. It serves the path-style requests (/bucket/key) to
// the app's buckets, read from its remote-config defaults (S3_IMAGE_BUCKET_*). Signatures are not
// checked; the access key must be the one cognito-identity.js hands out.
'use strict';
const fs = require('fs');
const os = require('os');
const path = require('path');
const S3rver = require('@20minutes/s3rver');

module.exports = function (app) {
  const names = new Set();
  for (const file of ['remote_config_defaults_dev.xml', 'remote_config_defaults_prod.xml']) {
    const xml = fs.readFileSync(path.join(__dirname, '../../src/main/res/xml', file), 'utf8');
    for (const match of xml.matchAll(/<key>S3_IMAGE_BUCKET_\w+<\/key>\s*<value>([^<]+)<\/value>/g)) names.add(match[1]);
  }
  const directory = fs.mkdtempSync(path.join(os.tmpdir(), 's3-'));
  process.on('SIGTERM', () => { fs.rmSync(directory, { recursive: true, force: true }); process.exit(0); });
  const s3 = new S3rver({ directory: directory, silent: true, allowMismatchedSignatures: true,
    configureBuckets: [...names].map((name) => ({ name: name })) });
  const serve = s3.callback();
  app.use(function (req, res, next) {
    return names.has(req.path.split('/')[1]) ? serve(req, res) : next();
  });
  return s3.configureBuckets();
};
