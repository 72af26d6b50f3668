// Local backend for Bid Drivers: the real parse-server (npm) on PostgreSQL + PostGIS with the app's cloud
// code, on http://127.0.0.1:1337/parse, plus the Stripe API stand-in (stripe.js) on 127.0.0.1:12111.
// Mail and push adapters are stand-ins that only record (recorder.js); files go to <run dir>/files.
// Run dir: env BACKEND_RUN_DIR, default <repo>/target/backend. Started by backend.sh.
// parse-server always merges its default protection of _User.email into protectedFields; the app looks
// users up by email while logged out, so the merged list is emptied again right after construction.
const fs = require('fs');
const path = require('path');

const runDir = path.resolve(process.env.BACKEND_RUN_DIR || path.resolve(__dirname, '../../target/backend'));
process.env.BACKEND_RUN_DIR = runDir;
fs.mkdirSync(runDir, { recursive: true });
fs.writeFileSync(path.join(runDir, 'server.pid'), String(process.pid));
process.chdir(runDir);

const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const recorder = require('./recorder');
const stripe = require('./stripe');

const port = 1337;
const dbURI = process.env.BACKEND_DATABASE_URI ||
  'postgres://biddrivers:biddrivers@127.0.0.1:55432/biddrivers';

const emailAdapter = {
  sendMail({ to, subject, text }) {
    recorder.recordMail({ to, subject, text });
    return Promise.resolve();
  },
};

const pushAdapter = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations, statusId) {
    const devices = installations.map(i => ({ deviceType: i.deviceType, deviceToken: i.deviceToken }));
    recorder.recordPush({ adapter: 'push', statusId, data: body.data,
      installations: installations.map(i => i.objectId), devices });
    return Promise.resolve(devices.map(device => ({ transmitted: true, device })));
  },
};

const protectedFields = { _User: { '*': [] } };

const options = {
  port,
  host: '127.0.0.1',
  mountPath: '/parse',
  appId: 'biddrivers',
  masterKey: 'biddrivers-master',
  masterKeyIps: ['127.0.0.1', '::1'],
  serverURL: `http://127.0.0.1:${port}/parse`,
  publicServerURL: `http://127.0.0.1:${port}/parse`,
  appName: 'Bid Drivers',
  databaseURI: dbURI,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  filesAdapter: new FSFilesAdapter(),
  // sign-up uploads the photos before the account exists (UserModel.Register), i.e. as the public
  fileUpload: { enableForPublic: true },
  protectedFields,
  emailAdapter,
  push: { adapter: pushAdapter },
  logLevel: process.env.BACKEND_LOG_LEVEL || 'warn',
};
const parseServer = new ParseServer(options);
protectedFields._User['*'] = [];

async function main() {
  await parseServer.startApp(options);
  if (!parseServer.server || !parseServer.server.listening) throw new Error(`cannot listen on port ${port}`);
  await stripe.listen();
  console.log(`parse-server on http://127.0.0.1:${port}/parse, run dir ${runDir}`);
}

main().catch(err => {
  console.error('backend failed to start:', err);
  process.exit(1);
});
