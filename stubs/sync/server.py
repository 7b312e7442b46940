# Stand-in for the door-lock framework's sync server (com.sydavo.ble SyncClient/AuthSession), POST /<endpoint> on 127.0.0.1:8081.
"""Answers Authorize, Sync, TrackingRecords, DebugLogs and RtcUpdateCookie from data.json beside this
file; keeps per authorisation the syncs since it was authorised and what was uploaded, in memory.
Usage (from the project root): python3 stubs/sync/server.py [port]   (default 8081; needs the
Python package cryptography, Debian's python3-cryptography)"""
import base64
import datetime
import hashlib
import json
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from cryptography.hazmat.primitives import padding
from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    DATA = json.load(f)
SALT = b'ElectronicKeyWebApplicationInterface'
EPOCH2000 = datetime.datetime(2000, 1, 1, tzinfo=datetime.timezone.utc)
SYSTEM_CODE = int(DATA['system']['code'], 16)
SYSTEM_KEY = bytes.fromhex(DATA['system']['key'])
LOCKS = {lock['serial']: lock for lock in DATA['locks']}
LOCK = threading.Lock()


def derive(code, pin):
    """Key and authorisation id as Framework.authorize derives them."""
    combined = base64.b32decode(code + '=' * (-len(code) % 8)) + SALT + pin.encode()
    key256 = hashlib.sha256(combined).digest()
    return key256[:16], hashlib.sha256(key256).digest()[:16]


AUTHS = {}   # Base64 authorisation id -> authorisation, with its key and state
for _a in DATA['authorisations']:
    _key, _aid = derive(_a['code'], DATA['pin'])
    AUTHS[base64.b64encode(_aid).decode()] = dict(_a, key=_key, syncs=0, tracking=[], debug=[])


def aes_cbc(key, iv, data, encrypt, pad=True):
    cipher = Cipher(algorithms.AES(key), modes.CBC(iv))
    if encrypt:
        if pad:
            p = padding.PKCS7(128).padder()
            data = p.update(data) + p.finalize()
        e = cipher.encryptor()
        return e.update(data) + e.finalize()
    d = cipher.decryptor()
    plain = d.update(data) + d.finalize()
    u = padding.PKCS7(128).unpadder()
    return u.update(plain) + u.finalize()


def encrypt_text(key, text):
    """As CryptoUtils.encryptString under encryption version 2: Base64 of IV + AES-CBC."""
    iv = os.urandom(16)
    return base64.b64encode(iv + aes_cbc(key, iv, text.encode(), True)).decode()


def decrypt_text(key, text):
    raw = base64.b64decode(text)
    return aes_cbc(key, raw[:16], raw[16:], False).decode()


def intervals(iso):
    """15-minute intervals since 2000-01-01 UTC, 3 bytes big-endian."""
    t = datetime.datetime.fromisoformat(iso.replace('Z', '+00:00'))
    return (int((t - EPOCH2000).total_seconds()) // 900).to_bytes(3, 'big')


def cookie(number, ctype, body):
    return number.to_bytes(2, 'big') + bytes([ctype, 0]) + body


def cookies_of(auth):
    start, end = intervals(DATA['valid_from']), intervals(DATA['valid_to'])
    serial, system = auth['key_serial'].to_bytes(4, 'big'), SYSTEM_CODE.to_bytes(4, 'big')
    kpin_encrypted = aes_cbc(SYSTEM_KEY, bytes(16), bytes.fromhex(auth['kpin_token']), True, pad=False)
    out = [({'DeviceOwnerName': auth['owner']}, cookie(1, 0, serial + system)),
           ({'DeviceOwnerName': auth['owner']}, cookie(2, 1, serial + kpin_encrypted + bytes([0, 0]) + start + end)),
           ({}, cookie(3, 49, system + bytes(7) + bytes.fromhex(DATA['system']['auth_key'])))]
    for i, s in enumerate(auth['locks']):
        lock = LOCKS[s]
        names = {'DeviceName': lock['name'], 'DeviceNameDescription': lock['description'],
                 'AccessCategoryName': lock['category'], 'DeviceOwnerName': auth['owner'],
                 'PermissionId': lock['permission_id']}
        out.append((names, cookie(10 + i, 52, s.to_bytes(4, 'big') + bytes([1, 1, 0x08]) + start + end)))
    return [dict(names, Data=base64.b64encode(data).decode()) for names, data in out]


def rtc_cookie(lock_serial, nonce):
    seconds = int(time.time()) - int(EPOCH2000.timestamp())
    head = bytes([73]) + lock_serial.to_bytes(4, 'big') + seconds.to_bytes(4, 'big')
    tag = aes_cbc(SYSTEM_KEY, nonce, head + bytes(7), True, pad=False)
    return head + tag, (seconds + int(EPOCH2000.timestamp())) * 1000


def op_authorize(auth, body):
    auth['syncs'] = 0
    return dict(auth['settings'], KPinToken=base64.b64encode(bytes.fromhex(auth['kpin_token'])).decode()), 'authorised'


def op_sync(auth, body):
    auth['syncs'] += 1
    cookies = cookies_of(auth)
    out = dict(auth['settings'], KPinToken=base64.b64encode(bytes.fromhex(auth['kpin_token'])).decode(),
               SyncToken='sync-%d-%d' % (auth['key_serial'], auth['syncs']), Cookies=cookies)
    return out, '%s sync %d, %d cookies' % (body.get('SyncType'), auth['syncs'], len(cookies))


def op_tracking(auth, body):
    records = body.get('Records', [])
    auth['tracking'] += records
    return {}, '%d tracking records: %s' % (len(records), '; '.join(
        'DeviceSerial=%s OperationCode=%s' % (r.get('DeviceSerial'), r.get('OperationCode')) for r in records))


def op_debug(auth, body):
    logs = body.get('Logs', [])
    auth['debug'] += logs
    return {}, '%d debug logs: %s' % (len(logs), '; '.join(
        '%s %s' % (r.get('Category'), r.get('Action')) for r in logs))


def op_rtc(auth, body):
    serial = int(body.get('DeviceSerialNumber') or 0)
    if serial not in auth['locks']:
        return None, 'UnknownDevice'
    data, millis = rtc_cookie(serial, base64.b64decode(body.get('DeviceNonce', '')))
    return {'Data': base64.b64encode(data).decode(), 'Time': millis}, 'rtc cookie for %d' % serial


OPS = {'Authorize': op_authorize, 'Sync': op_sync, 'TrackingRecords': op_tracking,
       'DebugLogs': op_debug, 'RtcUpdateCookie': op_rtc}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def reply(self, status, body, note, headers=()):
        data = body.encode()
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header('Content-Type', 'text/plain; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print('POST %s -> %d %s' % (self.path, status, note), flush=True)

    def error(self, status, code, message, who):
        self.reply(status, json.dumps({'ErrorCode': code, 'Message': message}), '%s %s' % (who, code))

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        endpoint = self.path.rstrip('/').rsplit('/', 1)[-1]
        try:
            aid = json.loads(self.headers.get('ID', '{}')).get('AuthorizationID')
        except ValueError:
            aid = None
        auth = AUTHS.get(aid)
        if endpoint not in OPS:
            return self.error(404, 'UnknownEndpoint', 'no such endpoint', aid)
        if auth is None:
            return self.error(401, 'AuthorizationInvalid', 'unknown authorization', aid)
        who = auth['code']
        try:
            challenge = json.loads(decrypt_text(auth['key'], self.headers.get('Auth', '')))['ClientChallenge']
            body_key = base64.b64decode(challenge)
            body = json.loads(decrypt_text(body_key, raw.decode())) if raw else {}
        except Exception:
            return self.error(401, 'AuthorizationInvalid', 'Auth header or body does not decrypt', who)
        with LOCK:
            if auth.get('disabled'):
                return self.error(403, 'KeyDisabled', 'key disabled', who)
            if endpoint != 'Authorize' and auth.get('max_syncs') is not None and auth['syncs'] >= auth['max_syncs']:
                return self.error(401, 'AuthorizationInvalid', 'authorization withdrawn', who)
            out, note = OPS[endpoint](auth, body)
        if out is None:
            return self.error(404, note, note, who)
        auth_reply = json.dumps({'SyncCode': '%04d' % auth['syncs'], 'ClientChallenge': challenge})
        self.reply(200, encrypt_text(body_key, json.dumps(out)), '%s %s' % (who, note),
                   [('Auth', encrypt_text(auth['key'], auth_reply))])


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8081
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('listening on %s:%d' % server.server_address, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
