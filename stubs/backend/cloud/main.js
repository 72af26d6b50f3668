// Cloud Code of Bid Drivers (the functions the app calls with ParseCloud.callFunctionInBackground):
//   ChangeUserInfo {userId, reviewGoodCount, reviewBadCount, wallet, state} -> adds the counts and wallet to another
//     user's row and sets its state (master key)
//   sendNotifyEmail {email, subject, message} -> mail recorded (stand-in, recorder.js)
//   sendPush {userId, type, alert, data} -> push to the recipient's installations (owner = user), recorded
//   sendTruckRequestPush {data, latitude, longitude} -> push type 19 to truck owners whose radius covers the point
// A push payload {type, alert, data} is what the phone receives as the "com.parse.Data" extra.
// Returns: ChangeUserInfo the userId, sendNotifyEmail true, the push functions the number of installations.
const recorder = require('../recorder');

const master = { useMasterKey: true };
const KM_PER_MILE = 1.609344;
const TRUCK_OWNER = 100;
const TYPE_CT_ADDED_REQUEST = 19;

function userPointer(id) {
  return Parse.User.createWithoutData(id);
}

function asString(v) {
  return typeof v === 'string' ? v : JSON.stringify(v === undefined ? {} : v);
}

function distanceKm(lat1, lon1, lat2, lon2) {
  const rad = Math.PI / 180;
  const dLat = (lat2 - lat1) * rad;
  const dLon = (lon2 - lon1) * rad;
  const a = Math.sin(dLat / 2) ** 2 + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin(dLon / 2) ** 2;
  return 2 * 6371.0088 * Math.asin(Math.min(1, Math.sqrt(a)));
}

function reaches(user, lat, lon) {
  const p = user.get('lonLat');
  const unit = user.get('radiusUnit');
  if (unit !== 0 && unit !== 1) return true;
  const km = distanceKm(lat, lon, p.latitude, p.longitude);
  return (unit === 0 ? km / KM_PER_MILE : km) <= Number(user.get('radius'));
}

async function pushToUsers(fn, userIds, payload) {
  let installations = [];
  let where = null;
  if (userIds.length > 0) {
    where = new Parse.Query(Parse.Installation).containedIn('owner', userIds.map(userPointer));
    installations = (await where.findAll(master)).map(i => i.id);
  }
  recorder.recordPush({ function: fn, users: userIds, installations, payload });
  if (installations.length > 0) {
    try {
      await Parse.Push.send({ where, data: payload }, master);
    } catch (e) {
      if (!/no (installations|devices)/i.test(e.message || '')) throw e;
    }
  }
  return installations.length;
}

Parse.Cloud.define('ChangeUserInfo', async req => {
  const p = req.params;
  const user = await new Parse.Query(Parse.User).get(p.userId, master).catch(() => null);
  if (!user) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, `No user ${p.userId}`);
  for (const key of ['reviewGoodCount', 'reviewBadCount', 'wallet']) {
    if (p[key] !== undefined && p[key] !== null) user.increment(key, Number(p[key]));
  }
  if (p.state !== undefined && p.state !== null) user.set('state', Number(p.state));
  await user.save(null, master);
  return user.id;
});

Parse.Cloud.define('sendNotifyEmail', async req => {
  const { email, subject, message } = req.params;
  if (!email) throw new Parse.Error(Parse.Error.EMAIL_MISSING, 'email is required');
  recorder.recordMail({ to: email, subject, text: message });
  return true;
});

Parse.Cloud.define('sendPush', async req => {
  const { userId, type, alert, data } = req.params;
  if (!userId) throw new Parse.Error(Parse.Error.INVALID_QUERY, 'userId is required');
  return pushToUsers('sendPush', [userId], { type: Number(type), alert, data: asString(data) });
});

Parse.Cloud.define('sendTruckRequestPush', async req => {
  const lat = Number(req.params.latitude);
  const lon = Number(req.params.longitude);
  if (!Number.isFinite(lat) || !Number.isFinite(lon)) {
    throw new Parse.Error(Parse.Error.INVALID_QUERY, 'latitude and longitude are required');
  }
  const owners = await new Parse.Query(Parse.User).equalTo('type', TRUCK_OWNER).exists('lonLat').findAll(master);
  const userIds = owners.filter(u => reaches(u, lat, lon)).map(u => u.id);
  const payload = { type: TYPE_CT_ADDED_REQUEST, alert: 'A new truck request was posted near you.',
    data: asString(req.params.data) };
  return pushToUsers('sendTruckRequestPush', userIds, payload);
});
