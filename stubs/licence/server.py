# Stand-in for the capture SDK's licence / payment server (license.example, SOAP mobile_buy_process at /license.php): refuses every purchase.
"""Every mobile_buy_process is answered with a refusal taken from data.json beside this file (never "OK"),
so no credit is ever bought; each request is logged and kept in memory (GET /requests lists them).
Usage: python3 stubs/licence/server.py [port]   (default: the port in data.json, on 127.0.0.1)"""
import json
import os
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    DATA = json.load(f)
LOCK = threading.Lock()
REQUESTS = []  # one dict of the request's fields per purchase asked for


def field(body, name):
    m = re.search(r'<(?:\w+:)?%s(?:\s[^>]*)?>([^<]*)</' % name, body)
    return m.group(1) if m else ''


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8', 'replace')
        if not self.path.endswith('/license.php') or 'mobile_buy_process' not in body:
            self.send_error(404)
            return
        req = {k: field(body, k) for k in ('user_name', 'company', 'process_name', 'amount', 'platform', 'unique_id')}
        result = DATA['reasons'].get(req['process_name'], DATA['refusal'])
        with LOCK:
            REQUESTS.append(dict(req, result=result))
        sys.stderr.write('mobile_buy_process %s -> %s\n' % (json.dumps(req), result))
        out = ('<?xml version="1.0" encoding="UTF-8"?><soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/">'
               '<soap:Body><mobile_buy_processResponse><return><result>%s</result></return>'
               '</mobile_buy_processResponse></soap:Body></soap:Envelope>' % escape(result)).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'text/xml; charset=utf-8')
        self.send_header('Content-Length', str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def do_GET(self):
        with LOCK:
            out = json.dumps(REQUESTS).encode('utf-8')
        self.send_response(200 if self.path == '/requests' else 404)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.address_string(), fmt % args))


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else DATA['port']
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
