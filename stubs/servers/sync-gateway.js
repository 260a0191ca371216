// Replacement for the Couchbase Sync Gateway that CouchbaseManager replicates with: PouchDB's
// CouchDB-compatible server (express-pouchdb) over an in-memory database `family_organizer`.
// Own code covers only what the Sync Gateway does beyond it: the basic-auth user that
// CouchbaseManager sends (SYNC_USER / SYNC_PASSWORD, by default the values in its code), the
// changes feed's parameters in a POST body, and the `sync_gateway/bychannel` filter of a channel
// pull: documents whose `cblChannel` (the app's channel field) or `channels` hold one of the
// comma-separated `channels` asked for.
'use strict';
const PouchDB = require('pouchdb-core')
  .plugin(require('pouchdb-adapter-memory'))
  .plugin(require('pouchdb-mapreduce'))
  .plugin(require('pouchdb-replication'));
const express = require('express');
const expressPouchDB = require('express-pouchdb');

const user = process.env.SYNC_USER || 'YOUR_SYNC_USERNAME';
const password = process.env.SYNC_PASSWORD || 'YOUR_SYNC_PASSWORD';

function byChannel(doc, req) {
  var asked = String(req.query.channels || '').split(',');
  var held = [].concat(doc.cblChannel || [], doc.channels || []);
  return held.some(function (channel) { return asked.indexOf(channel) !== -1; });
}

module.exports = function (app) {
  const MemoryPouchDB = PouchDB.defaults({ adapter: 'memory' });
  app.use('/family_organizer', function (req, res, next) {
    const expected = 'Basic ' + Buffer.from(user + ':' + password).toString('base64');
    if (req.headers.authorization === expected) return next();
    res.status(401).set('WWW-Authenticate', 'Basic realm="family_organizer"').json({ error: 'unauthorized' });
  });
  // A channel pull posts its parameters (filter, channels, since...) as a JSON body, which the
  // Sync Gateway reads as the query string.
  app.post('/family_organizer/_changes', express.json(), function (req, res, next) {
    Object.assign(req.query, req.body);
    next();
  });
  app.use('/', expressPouchDB(MemoryPouchDB, { mode: 'minimumForPouchDB', inMemoryConfig: true }));
  const db = new MemoryPouchDB('family_organizer');
  return db.put({ _id: '_design/sync_gateway', filters: { bychannel: byChannel.toString() } });
};
