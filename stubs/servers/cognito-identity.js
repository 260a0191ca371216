// Stand-in for Amazon Cognito's identity service, a sign-in service that the S3 client's
// CognitoCachingCredentialsProvider asks for credentials: it answers the JSON calls GetId and
// GetCredentialsForIdentity (POST / with X-Amz-Target) with a new identity id and temporary
// credentials that s3.js accepts, and checks nothing.
'use strict';
const crypto = require('crypto');
const express = require('express');

module.exports = function (app) {
  app.post('/', express.json({ type: (req) => Boolean(req.headers['x-amz-target']) }), function (req, res, next) {
    const target = String(req.headers['x-amz-target'] || '');
    res.type('application/x-amz-json-1.1');
    if (target === 'AWSCognitoIdentityService.GetId') {
      return res.send(JSON.stringify({ IdentityId: req.body.IdentityPoolId.split(':')[0] + ':' + crypto.randomUUID() }));
    }
    if (target === 'AWSCognitoIdentityService.GetCredentialsForIdentity') {
      return res.send(JSON.stringify({ IdentityId: req.body.IdentityId, Credentials: { AccessKeyId: 'S3RVER', SecretKey: 'S3RVER',
        SessionToken: crypto.randomBytes(16).toString('hex'), Expiration: Math.floor(Date.now() / 1000) + 3600 } }));
    }
    next();
  });
};
