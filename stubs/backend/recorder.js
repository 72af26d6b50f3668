// Stand-in for mail and device push delivery: nothing is sent; each mail or push is recorded as one
// JSON line in <run dir>/mails.jsonl or <run dir>/pushes.jsonl. Used by the adapters in server.js and
// by the cloud functions in cloud/main.js. Run dir: env BACKEND_RUN_DIR (server.js sets it).
const fs = require('fs');
const path = require('path');

function runDir() {
  return process.env.BACKEND_RUN_DIR || path.resolve(__dirname, '../../target/backend');
}

function record(file, entry) {
  const line = JSON.stringify(Object.assign({}, entry, { time: new Date().toISOString() })) + '\n';
  fs.appendFileSync(path.join(runDir(), file), line);
}

function recordMail({ to, subject, text }) {
  record('mails.jsonl', { to, subject, text });
}

function recordPush(entry) {
  record('pushes.jsonl', entry);
}

module.exports = { runDir, recordMail, recordPush };
