# Stand-in for the hotel app's backend (app.backend.example): V2 /app/apiv2.php (port 80), V5 /apiv5/<op> (port 8080), images and pages.
"""Answers are computed from the request and data.json beside this file; what the app writes
(hotel links, device tokens, polls, check-ins, door-key bindings) is kept in memory.
Usage (from /work/main): python3 stubs/backend/server.py [port ...]   (default ports 80 8080)"""
import base64
import datetime
import json
import math
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    DATA = json.load(f)
BASE = DATA['base']
LANGS = ('en', 'es', 'de', 'fr', 'it')
TOURIST_CATEGORIES = ('places', 'museums', 'curiosidades', 'alrededores')
LOCK = threading.Lock()
STATE = {
    'links': {},      # hotel id -> set of firebase uids (updateUserHotel)
    'devices': {},    # user token -> {firid, devicetoken} (updateUserToken)
    'polls': [],      # savePolls answers
    'personal': [],   # savePollsPersonal answers
    'checkins': {},   # user token -> [text fields + file sizes] (saveCheckinData)
    'keys': {},       # door key id -> firebase uid holding it (getOpenDoorOnityKey)
}
for _u in DATA['users']:
    for _k in _u.get('onitykeys', []):
        if _k.get('firid'):
            STATE['keys'][_k['id']] = _k['firid']


# ---------------------------------------------------------------- helpers

def loc(v, lang):
    """Picks the request language in {"en":..,"es":..} objects and makes /app/ paths absolute."""
    if isinstance(v, dict):
        if v and 'en' in v and set(v) <= set(LANGS):
            return loc(v.get(lang, v['en']), lang)
        return {k: loc(x, lang) for k, x in v.items()}
    if isinstance(v, list):
        return [loc(x, lang) for x in v]
    if isinstance(v, str) and v.startswith('/app/'):
        return BASE + v
    return v


def as_int(s):
    try:
        return int(str(s).strip())
    except (TypeError, ValueError):
        return None


def as_float(s):
    try:
        return float(s)
    except (TypeError, ValueError):
        return None


def hotel_by_id(x):
    i = as_int(x)
    return next((h for h in DATA['hotels'] if h['id'] == i), None)


def hotel_by_hid(hid):
    return next((h for h in DATA['hotels'] if h['hid'] == hid), None)


def user_by_token(token):
    u = next((u for u in DATA['users'] if u['token'] == token), None)
    return u if u and not expired(u) else None


def expired(u):
    return u.get('checkout', '9999-12-31') < datetime.date.today().isoformat()


def hvuser(u):
    with LOCK:
        checks = len(STATE['checkins'].get(u['token'], []))
    guests = u.get('guests', [])
    return {'name': u['name'], 'email': u['email'], 'token': u['token'], 'hotelid': u['hotelid'],
            'room': u['room'], 'prechecked': bool(u.get('prechecked')) or (bool(guests) and checks >= len(guests)),
            'guests': guests}


def hotel_out(h, lang, pos=None):
    out = loc(h, lang)
    with open(os.path.join(HERE, 'img', 'marker.png'), 'rb') as f:
        out['icon_marker'] = 'data:image/png;base64,' + base64.b64encode(f.read()).decode()
    if pos:
        out['distance'] = round(distance(pos, (h['latitude'], h['longitude'])), 2)
    return out


def distance(a, b):
    """Great-circle distance in km between two (lat, lon) pairs."""
    la1, lo1, la2, lo2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * 6371.0 * math.asin(math.sqrt(h))


def my_position(q):
    """The V2 'myposition' parameter: {"mylatitude": x, "mylongitude": y}."""
    try:
        p = json.loads(q.get('myposition', ''))
        return float(p['mylatitude']), float(p['mylongitude'])
    except (ValueError, KeyError, TypeError):
        return None


def km(pos, item):
    return '%.2f' % distance(pos, (item['latitude'], item['longitude'])) if pos else None


def place_out(p, lang, pos=None):
    keys = ('id', 'title', 'banner', 'subtitle', 'address', 'phone', 'web', 'menu', 'description',
            'latitude', 'longitude', 'image_logo', 'images')
    out = loc({k: p[k] for k in keys}, lang)
    if pos:
        out['distance'] = km(pos, p)
    return out


def tourist_out(t, lang, pos=None):
    keys = ('id', 'name', 'image', 'images', 'timetable', 'price', 'description', 'phone', 'web',
            'latitude', 'longitude')
    out = loc({k: t[k] for k in keys}, lang)
    out['title'] = out['name']
    if pos:
        out['distance'] = km(pos, t)
    return out


def marker_out(item, kind, lang, pos, full):
    """A place ('place') or a tourism entry ('tourist') in the getMarkers / getInfoMarker shape."""
    if kind == 'tourist':
        icon = 'dot_museum.svg' if item['category'] == 'museums' else 'dot_tourist.svg'
        src = {'id': item['id'], 'title': item['name'], 'banner': item['image'], 'subtitle': item['timetable'],
               'address': '', 'phone': item['phone'], 'web': item['web'], 'menu': '',
               'description': item['description'], 'images': item['images'], 'image_logo': ''}
    else:
        icon = item['icon']
        src = {k: item[k] for k in ('id', 'title', 'banner', 'subtitle', 'address', 'phone', 'web', 'menu',
                                      'description', 'images', 'image_logo')}
    if not full:
        src = {'id': src['id'], 'title': src['title']}
    out = loc(src, lang)
    out.update({'type': kind, 'icon': icon, 'lat': str(item['latitude']), 'lng': str(item['longitude'])})
    if pos:
        out['distance'] = km(pos, item)
    return out


def sale_items(items, lang):
    """Room-service / shop items with their 'numbers' options "<id>-<qty>" computed from price and max."""
    out = []
    for it in items:
        o = loc({k: v for k, v in it.items() if k not in ('price', 'max', 'unit')}, lang)
        unit = loc(it.get('unit', ''), lang)
        o['numbers'] = [{'id': '%s-%d' % (it['id'], n), 'label': '%d x %s' % (n, unit) if unit else str(n),
                         'price': '%.2f' % (it['price'] * n)} for n in range(1, it['max'] + 1)]
        out.append(o)
    return out


# ---------------------------------------------------------------- V2 operations (framed JSON)

def v2_getTourist(q, lang):
    zone = as_int(q.get('id_zone'))
    if q.get('category') not in TOURIST_CATEGORIES or zone is None:
        return None
    pos = my_position(q)
    items = [tourist_out(t, lang, pos) for t in DATA['tourism'] if t['zone'] == zone and t['category'] == q['category']]
    return sorted(items, key=lambda t: float(t['distance'])) if pos else items


def v2_getPlace(q, lang):
    zone = as_int(q.get('id_zone'))
    t = next((t for t in DATA['tourism'] if t['id'] == q.get('placeId')), None)
    return tourist_out(t, lang) if t and (zone is None or zone == t['zone']) else None


def v2_sale(table):
    def op(q, lang):
        h = hotel_by_hid(q.get('hid'))
        return sale_items(DATA[table].get(h['hid'], []), lang) if h else None
    return op


def v2_getRating(q, lang):
    h = hotel_by_hid(q.get('hid'))
    poll = DATA['rating'].get(h['hid']) if h else None
    if not poll:
        return None
    out = loc(poll, lang)
    with LOCK:
        out['answers'] = sum(1 for p in STATE['polls'] if p['pollid'] == poll['id'])
    return out


def v2_getMyhotel(q, lang):
    h = hotel_by_hid(q.get('hid'))
    return loc(DATA['myhotel'].get(h['hid'], []), lang) if h else None


def v2_getMyhotelSub(q, lang):
    h = hotel_by_hid(q.get('hid'))
    rows = DATA['myhotel'].get(h['hid'], []) if h else []
    m = next((m for m in rows if m['id'] == q.get('idmyhotel')), None)
    return loc(m, lang) if m else None


def v2_getAroundPlace(q, lang):
    p = next((p for p in DATA['places'] if p['id'] == q.get('id')), None)
    return place_out(p, lang) if p else None


def v2_updateUserHotel(q, lang):
    h = hotel_by_id(q.get('id_hotel'))
    uid = q.get('uid_firebase', '').strip()
    if not h or not uid:
        return {'isOk': False}
    with LOCK:
        STATE['links'].setdefault(h['id'], set()).add(uid)
        n = len(STATE['links'][h['id']])
    return {'isOk': True, 'users': n}


def v2_getAround(q, lang):
    h = hotel_by_id(q.get('idmyhotel'))
    section = as_int(q.get('section'))
    if not h or section is None:
        return None
    zone = as_int(q.get('id_zone'))
    zone = h['zoneid'] if zone is None else zone
    pos = my_position(q) or (h['latitude'], h['longitude'])
    items = [place_out(p, lang, pos) for p in DATA['places'] if p['zone'] == zone and p['section'] == section]
    return sorted(items, key=lambda p: float(p['distance']))


def v2_getInterestings2(q, lang):
    cats = DATA['info'].get(str(as_int(q.get('id_zone'))))
    if cats is None:
        return None
    return {loc(c['category'], lang): loc(c['items'], lang) for c in cats}


def v2_getMarkers(q, lang):
    h = hotel_by_id(q.get('id_hotel'))
    if not h:
        return None
    pos = (h['latitude'], h['longitude'])
    out = []
    if q.get('around') == '1':
        out += [marker_out(p, 'place', lang, pos, False) for p in DATA['places'] if p['zone'] == h['zoneid']]
    out += [marker_out(t, 'tourist', lang, pos, False) for t in DATA['tourism'] if t['zone'] == h['zoneid']]
    return out


V2_OPS = {
    'getTourist': v2_getTourist, 'getPlace': v2_getPlace, 'getRoomServices': v2_sale('roomservices'),
    'getShop': v2_sale('shop'), 'getRating': v2_getRating, 'getMyhotel': v2_getMyhotel,
    'getMyhotelSub': v2_getMyhotelSub, 'getAroundPlace': v2_getAroundPlace, 'updateUserHotel': v2_updateUserHotel,
    'getAround': v2_getAround, 'getInterestings2': v2_getInterestings2, 'getMarkers': v2_getMarkers,
}


# ---------------------------------------------------------------- V5 operations ({"r":{"c":..}, ...})

def v5_getHotelInformation(q, lang):
    h = hotel_by_id(q.get('hotelid'))
    return (0, {'hotel': hotel_out(h, lang)}) if h else (-1, 'unknown hotel')


def v5_checkUser(q, lang):
    u = user_by_token(q.get('token'))
    return (0, {'hvuser': hvuser(u)}) if u else (-1, 'unknown or expired token')


def v5_updateUserToken(q, lang):
    u = user_by_token(q.get('token'))
    if not u:
        return -1, 'unknown or expired token'
    if not q.get('firid') or not q.get('devicetoken'):
        return -1, 'firid and devicetoken required'
    with LOCK:
        STATE['devices'][u['token']] = {'firid': q['firid'], 'devicetoken': q['devicetoken']}
    return 0, {}


def v5_queryFindHotel(q, lang):
    s = q.get('search', '').strip().lower()
    found = []
    for h in DATA['hotels']:
        for kind, key, name in (('hotel', str(h['id']), h['name']), ('city', h['city'], h['city']),
                                ('chain', h['chainid'], h['chainname'])):
            item = {'id': key, 'name': name, 'type': kind}
            if s and s in name.lower() and item not in found:
                found.append(item)
    return 0, {'hotelsearchs': found}


def v5_getHotelsSearch(q, lang):
    kind, key = q.get('type', ''), q.get('id', '')
    match = {'': lambda h: True, 'hotel': lambda h: str(h['id']) == key,
             'city': lambda h: h['city'].lower() == key.lower(), 'chain': lambda h: h['chainid'] == key}.get(kind)
    if match is None:
        return -1, 'unknown search type'
    lat, lon = as_float(q.get('lat')), as_float(q.get('lon'))
    pos = (lat, lon) if lat is not None and lon is not None else None
    hotels = [hotel_out(h, lang, pos) for h in DATA['hotels'] if h.get('active') and match(h)]
    if pos:
        hotels.sort(key=lambda h: h['distance'])
    return 0, {'hotels': hotels}


def v5_saveCheckinData(q, lang):
    u = user_by_token(q.get('token'))
    if not u:
        return -1, 'unknown or expired token'
    docid = q.get('docid', '').strip()
    if not docid:
        return -1, 'docid required'
    with LOCK:
        saved = STATE['checkins'].setdefault(u['token'], [])
        if any(c['docid'] == docid for c in saved):
            return -3, 'document already checked in'
        saved.append(dict(q, docid=docid))
        n = len(saved)
    return 0, {'checkins': n}


def v5_savePolls(q, lang):
    u = user_by_token(q.get('token'))
    poll = DATA['rating'].get(str(u['hotelid'])) if u else None
    if not poll or poll['id'] != q.get('pollid'):
        return -1, 'unknown token or poll'
    qids = {x['id'] for x in poll['questions']}
    votes = {}
    for pair in filter(None, q.get('values', '').split('#;#')):
        qid, _, rating = pair.partition('#')
        if qid not in qids or as_int(rating) is None:
            return -1, 'bad values'
        votes[qid] = as_int(rating)
    rec = {'token': u['token'], 'pollid': poll['id'], 'votes': votes, 'comments': q.get('comments')}
    with LOCK:
        STATE['polls'].append(rec)
    print('stored poll answer %s' % json.dumps(rec), flush=True)
    return 0, {}


def v5_getInfoMarker(q, lang):
    kind = 'tourist' if q.get('type') == 'tourist' else 'place'
    item = next((x for x in DATA['tourism' if kind == 'tourist' else 'places'] if x['id'] == q.get('markerid')), None)
    if not item:
        return -1, 'unknown marker'
    h = hotel_by_hid(q.get('hid'))
    pos = (h['latitude'], h['longitude']) if h else None
    return 0, {'place': marker_out(item, kind, lang, pos, True)}


def v5_getOpenDoorOnityKey(q, lang):
    u = user_by_token(q.get('token'))
    if not u:
        return 2010, 'unknown or expired token'
    h = hotel_by_id(u['hotelid'])
    firid = q.get('firid', '')
    if not h.get('func_opendoor') or h.get('opendoor_type') != 1 or not firid:
        return -1, 'door keys not available'
    keys = u.get('onitykeys', [])
    if not keys:
        return 0, {}
    with LOCK:
        key = next((k for k in keys if STATE['keys'].get(k['id']) == firid), None)
        if not key:
            key = next((k for k in keys if k['id'] not in STATE['keys']), None)
            if not key:
                return 2201, 'no more keys'
            STATE['keys'][key['id']] = firid
    return 0, {'onitykey': {k: key[k] for k in ('id', 'onityauthcode', 'onitypin', 'forcesync')}}


def v5_savePollsPersonal(q, lang):
    u = user_by_token(q.get('token'))
    polls = DATA['pollspersonal'].get(str(u['hotelid']), []) if u else []
    poll = next((p for p in polls if p['id'] == as_int(q.get('pollid'))), None)
    rating = as_int(q.get('values'))
    if not poll or rating is None or not 0 <= rating <= 5:
        return -1, 'unknown token or poll, or bad rating'
    rec = {'token': u['token'], 'pollid': poll['id'], 'rating': rating, 'comments': q.get('comments')}
    with LOCK:
        STATE['personal'].append(rec)
    print('stored staff rating %s' % json.dumps(rec), flush=True)
    return 0, {}


def v5_getPollsPersonal(q, lang):
    h = hotel_by_hid(q.get('hid'))
    if not h:
        return -1, 'unknown hotel'
    out = loc(DATA['pollspersonal'].get(h['hid'], []), lang)
    with LOCK:
        for p in out:
            p['votes'] = sum(1 for s in STATE['personal'] if s['pollid'] == p['id'])
    return 0, {'pollspersonal': out}


def v5_guestCodeIn(q, lang):
    code = q.get('code', '').strip().upper()
    u = next((u for u in DATA['users'] if u['code'] == code and not expired(u)), None)
    return (0, {'hvuser': hvuser(u)}) if u else (-1, 'unknown or expired guest code')


def v5_hotel_page(table, key, flag):
    def op(q, lang):
        h = hotel_by_hid(q.get('hid'))
        if not h:
            return -1, 'unknown hotel'
        if not h.get(flag) or h['hid'] not in DATA[table]:
            return -1, 'not available for this hotel'
        return 0, {key: loc(DATA[table][h['hid']], lang)}
    return op


def v5_getCheckins(q, lang):
    u = user_by_token(q.get('token'))
    if not u:
        return -1, 'unknown or expired token'
    with LOCK:
        saved = list(STATE['checkins'].get(u['token'], []))
    return 0, {'checkinsList': [{'documentID': c['docid'], 'name': c.get('name', ''),
                                 'guestcode': c.get('guestcode', '')} for c in saved]}


V5_OPS = {
    'getHotelInformation': v5_getHotelInformation, 'checkUser': v5_checkUser, 'updateUserToken': v5_updateUserToken,
    'queryFindHotel': v5_queryFindHotel, 'getHotelsSearch': v5_getHotelsSearch, 'savePolls': v5_savePolls,
    'getInfoMarker': v5_getInfoMarker, 'getOpenDoorOnityKey': v5_getOpenDoorOnityKey,
    'savePollsPersonal': v5_savePollsPersonal, 'getPollsPersonal': v5_getPollsPersonal,
    'guestCodeIn': v5_guestCodeIn, 'getCheckins': v5_getCheckins,
    'getHotelClub': v5_hotel_page('club', 'hotelclub', 'func_club'),
    'getHotelDiary': v5_hotel_page('hoteldiary', 'hoteldiary', 'func_activitieshotel'),
    'getCityDiary': v5_hotel_page('citydiary', 'citydiary', 'func_activitiescity'),
}
V5_POST_OPS = {'saveCheckinData': v5_saveCheckinData}


# ---------------------------------------------------------------- images, pages, multipart

def known_images():
    paths = set()

    def walk(v):
        if isinstance(v, dict):
            for x in v.values():
                walk(x)
        elif isinstance(v, list):
            for x in v:
                walk(x)
        elif isinstance(v, str) and v.startswith('/app/img/') and not v.endswith('/'):
            paths.add(v.split('#')[0].split('?')[0])
    walk(DATA)
    for h in DATA['hotels']:
        paths.update('/app/img/hotels/%s/%s' % (h['hid'], n) for n in ('myhotel/myhotel.jpg', 'logo.png', 'bookroom.jpg'))
    return paths


IMAGES = known_images()


def placeholder(path):
    name = path.rsplit('/', 1)[-1]
    if 'logo' in name:
        return 'logo.png'
    if 'bookroom' in name:
        return 'booking.png'
    return 'hotel.png' if '/myhotel/' in path else 'generic.png'


def page_html(name, lang):
    p = loc(DATA['pages'][name], lang)
    esc = lambda s: s.replace('&', '&amp;').replace('<', '&lt;')
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head>'
            '<body><h1>%s</h1><p>%s</p></body></html>' % (esc(p['title']), esc(p['title']), esc(p['body'])))


def parse_multipart(body, ctype):
    """Text fields of a multipart/form-data body; file parts become '<name>' -> 'file:<filename>:<bytes>'."""
    m = re.search(r'boundary=([^;]+)', ctype)
    fields = {}
    if not m:
        return fields
    for part in body.split(b'--' + m.group(1).strip().strip('"').encode()):
        head, sep, content = part.partition(b'\r\n\r\n')
        if not sep:
            continue
        head = head.decode('utf-8', 'replace')
        name = re.search(r'name="([^"]*)"', head)
        if not name:
            continue
        content = content[:-2] if content.endswith(b'\r\n') else content
        fname = re.search(r'filename="([^"]*)"', head)
        fields[name.group(1)] = ('file:%s:%d' % (fname.group(1), len(content)) if fname
                                 else content.decode('utf-8', 'replace'))
    return fields


# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, body, ctype, note=''):
        data = body if isinstance(body, bytes) else body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print('%s %s -> %d%s' % (self.command, self.path, status, note), flush=True)

    def v5(self, ops, q, op):
        code, payload = ops[op](q, q.get('lang', 'en'))
        if isinstance(payload, str):
            out, note = {'r': {'c': code, 'm': payload}}, ' c=%d %s' % (code, payload)
        else:
            out, note = dict({'r': {'c': code}}, **payload), ' c=%d' % code
        self.reply(200, json.dumps(out, separators=(',', ':')), 'application/json; charset=utf-8', note)

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        path = url.path
        if path == '/app/apiv2.php' and q.get('op') in V2_OPS:
            result = V2_OPS[q['op']](q, q.get('lang', 'en'))
            text = json.dumps(result, separators=(',', ':'))
            if q['op'] == 'getAroundPlace' and result is not None:
                body = '([' + text + '])'       # caller cuts substring(2, len-3)
            else:
                body = '(' + text + ')'         # callers cut substring(1, len-2)
            ok = result is not None and result != {'isOk': False}
            self.reply(200, body, 'text/plain; charset=utf-8', ' v2 %s' % ('ok' if ok else 'failure'))
        elif path.startswith('/apiv5/') and path[7:] in V5_OPS:
            self.v5(V5_OPS, q, path[7:])
        elif path in IMAGES:
            with open(os.path.join(HERE, 'img', placeholder(path)), 'rb') as f:
                self.reply(200, f.read(), 'image/png', ' ' + placeholder(path))
        elif re.fullmatch(r'/app/pages/[\w-]+\.html', path) and path[11:-5] in DATA['pages']:
            lang = q.get('lang') if q.get('lang') in LANGS else 'en'
            self.reply(200, page_html(path[11:-5], lang), 'text/html; charset=utf-8')
        else:
            self.reply(404, 'not found', 'text/plain')

    def do_POST(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        op = url.path[7:] if url.path.startswith('/apiv5/') else None
        if op in V5_POST_OPS:
            q = parse_multipart(body, self.headers.get('Content-Type', ''))
            self.v5(V5_POST_OPS, q, op)
        else:
            self.reply(404, 'not found', 'text/plain')


def main():
    ports = [int(p) for p in sys.argv[1:]] or [80, 8080]
    servers = [ThreadingHTTPServer(('127.0.0.1', p), Handler) for p in ports]
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
        print('listening on 127.0.0.1:%d' % s.server_address[1], flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
