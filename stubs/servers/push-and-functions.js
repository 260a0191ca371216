// Stand-in for Firebase Cloud Messaging's legacy send and the app's two cloud functions, which
// deliver notifications to other devices. It delivers nothing: it answers each request as those
// services do, in the form the app reads, and keeps what it received, which GET /received lists
// (fcm and functions) for a run to read back.
'use strict';
const express = require('express');

module.exports = function (app) {
  const received = { fcm: [], functions: [] };
  let nextMessageId = 1;

  // FamilyNotificationManager: one message per request, addressed by `to`.
  app.post('/fcm/send', express.json(), function (req, res) {
    if (!req.body || !req.body.to) {
      return res.status(400).json({ error: 'InvalidRegistration' });
    }
    received.fcm.push({ authorization: req.headers.authorization, message: req.body });
    res.json({ multicast_id: Date.now(), success: 1, failure: 0, canonical_ids: 0,
      results: [{ message_id: '0:' + nextMessageId++ }] });
  });

  // LocationAPIManager: {"result": Boolean, "desc": String}.
  for (const name of ['sendSilentLocationNotification', 'sendRequestLocationNotification']) {
    app.post('/' + name, express.json(), function (req, res) {
      const body = req.body || {};
      if (!body.token) {
        return res.json({ result: false, desc: 'token is required' });
      }
      received.functions.push({ name: name, body: body });
      res.json({ result: true, desc: 'sent to ' + body.token });
    });
  }

  app.get('/received', function (req, res) { res.json(received); });
};
