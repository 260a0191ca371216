// Starts the servers that the app's tests talk to, on 127.0.0.1 only: `node server.js PORT`.
// One port serves them all, each under the path the app's code uses after its base URL:
//   /family_organizer/...          sync-gateway.js, a working replacement of the Sync Gateway
//   /fcm/send, /send*Notification  push-and-functions.js, a stand-in for FCM and the cloud functions
//   /v1/forecast.json, history.json weather.js, a stand-in for the weather API
//   POST / with X-Amz-Target       cognito-identity.js, a stand-in for Cognito's identity service
//   /BUCKET/KEY, the app's buckets s3.js, a working replacement of S3, path-style
// It prints "listening PORT" once it accepts connections.
'use strict';
const express = require('express');

const port = Number(process.argv[2] || 5984);
const app = express();
require('./push-and-functions')(app);
require('./weather')(app);
require('./cognito-identity')(app);
Promise.all([require('./s3')(app), require('./sync-gateway')(app)]).then(() => {
  app.listen(port, '127.0.0.1', () => console.log('listening ' + port));
});
