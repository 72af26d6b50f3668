// STAND-IN for the Stripe API (billing), not Stripe: a small HTTP server on 127.0.0.1:12111 that the real
// stripe-java 3.2.0 / stripe-android 1.1.1 reach through com.stripe.Stripe.overrideApiBase(...).
// Bodies are application/x-www-form-urlencoded (nested keys such as card[number]); answers are JSON.
//   POST /v1/tokens        -> a card token made from the card fields sent (unpaid data only)
//   POST /v1/charges       -> always declined: 402 card_error / card_declined (no charge ever succeeds)
//   POST /v1/refunds       -> 404 "No such charge" (it never made a charge)
//   GET  /v1/accounts/{id} -> an account for ids acct_..., else 404
//   anything else          -> 404 in Stripe's error shape
// Started by server.js (same process) or alone with `node stripe.js`.
const http = require('http');
const crypto = require('crypto');

const PORT = 12111;
const HOST = '127.0.0.1';

function rid(prefix) {
  return prefix + crypto.randomBytes(12).toString('hex');
}

function parseForm(body) {
  const out = {};
  for (const [key, value] of new URLSearchParams(body)) {
    const parts = key.replace(/\]/g, '').split('[');
    let node = out;
    for (let i = 0; i < parts.length - 1; i++) {
      if (typeof node[parts[i]] !== 'object') node[parts[i]] = {};
      node = node[parts[i]];
    }
    node[parts[parts.length - 1]] = value;
  }
  return out;
}

function luhn(number) {
  let sum = 0;
  for (let i = 0; i < number.length; i++) {
    let d = Number(number[number.length - 1 - i]);
    if (i % 2 === 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
    sum += d;
  }
  return sum % 10 === 0;
}

function cardError(code, param, message) {
  return [402, { error: { type: 'card_error', code, param, message } }];
}

function notFound(message, param) {
  const error = { type: 'invalid_request_error', message };
  if (param) error.param = param;
  return [404, { error }];
}

function createToken(params) {
  const c = params.card;
  if (!c || typeof c !== 'object') {
    return [400, { error: { type: 'invalid_request_error', message: 'Missing required param: card.', param: 'card' } }];
  }
  const number = String(c.number || '').replace(/[\s-]/g, '');
  if (!/^\d{12,19}$/.test(number) || !luhn(number)) {
    return cardError('incorrect_number', 'number', 'Your card number is incorrect.');
  }
  const month = parseInt(c.exp_month, 10);
  const yy = parseInt(c.exp_year, 10);
  const year = yy < 100 ? 2000 + yy : yy;
  const now = new Date();
  if (!(month >= 1 && month <= 12)) {
    return cardError('invalid_expiry_month', 'exp_month', "Your card's expiration month is invalid.");
  }
  if (!(year >= now.getFullYear()) || (year === now.getFullYear() && month < now.getMonth() + 1)) {
    return cardError('invalid_expiry_year', 'exp_year', "Your card's expiration year is invalid.");
  }
  const pick = k => (c[k] === undefined || c[k] === '' ? null : c[k]);
  const card = {
    id: rid('card_'),
    object: 'card',
    address_city: pick('address_city'),
    address_country: pick('address_country'),
    address_line1: pick('address_line1'),
    address_line1_check: c.address_line1 ? 'unchecked' : null,
    address_line2: pick('address_line2'),
    address_state: pick('address_state'),
    address_zip: pick('address_zip'),
    address_zip_check: c.address_zip ? 'unchecked' : null,
    brand: number[0] === '4' ? 'Visa' : number[0] === '5' ? 'MasterCard' : 'Unknown',
    country: 'US',
    currency: pick('currency'),
    cvc_check: c.cvc ? 'unchecked' : null,
    dynamic_last4: null,
    exp_month: month,
    exp_year: year,
    fingerprint: crypto.createHash('sha256').update(number).digest('hex').slice(0, 16),
    funding: 'credit',
    last4: number.slice(-4),
    metadata: {},
    name: pick('name'),
    tokenization_method: null,
  };
  return [200, {
    id: rid('tok_'), object: 'token', card, client_ip: null, created: Math.floor(Date.now() / 1000),
    livemode: false, type: 'card', used: false,
  }];
}

function account(id) {
  if (!/^acct_/.test(id)) return notFound(`No such account: ${id}`);
  return [200, {
    id, object: 'account', email: null, charges_enabled: true, transfers_enabled: true,
    details_submitted: true, country: 'US', default_currency: 'usd', metadata: {},
  }];
}

function route(method, path, params) {
  if (method === 'POST' && path === '/v1/tokens') return createToken(params);
  if (method === 'POST' && path === '/v1/charges') {
    return [402, { error: { type: 'card_error', code: 'card_declined', decline_code: 'generic_decline',
      message: 'Your card was declined.', charge: rid('ch_') } }];
  }
  if (method === 'POST' && path === '/v1/refunds') {
    return notFound(`No such charge: ${params.charge || ''}`, 'charge');
  }
  const m = /^\/v1\/accounts\/([^/]*)$/.exec(path);
  if (method === 'GET' && m) return account(decodeURIComponent(m[1]));
  return notFound(`Unrecognized request URL (${method}: ${path}).`);
}

function handler(req, res) {
  const chunks = [];
  req.on('data', chunk => chunks.push(chunk));
  req.on('end', () => {
    const url = new URL(req.url, `http://${HOST}:${PORT}`);
    const body = Buffer.concat(chunks).toString('utf8');
    const params = parseForm(req.method === 'GET' ? url.search.slice(1) : body);
    const [status, json] = route(req.method, url.pathname, params);
    res.writeHead(status, { 'Content-Type': 'application/json', 'Request-Id': rid('req_') });
    res.end(JSON.stringify(json));
  });
}

function listen(port = PORT) {
  return new Promise((resolve, reject) => {
    const server = http.createServer(handler);
    server.on('error', reject);
    server.listen(port, HOST, () => resolve(server));
  });
}

module.exports = { listen };

if (require.main === module) {
  listen().then(() => console.log(`Stripe stand-in on http://${HOST}:${PORT}`), err => {
    console.error(err);
    process.exit(1);
  });
}
