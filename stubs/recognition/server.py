# Stand-in for the capture SDK's recognition service (SOAP 1.1 AnalyzeDocumentV2Ex over https at idcloud.callenex.com:50071).
"""Answers POST /iCarSAAS.WsPublic/WsDocument.asmx (SOAPAction http://IdCloud.calleNex/WS/AnalyzeDocumentV2Ex)
from data.json beside this file: an account it does not know gets the bad-credentials message, a first image
without data the empty-image message (Result NotProcessed); otherwise Result Ok with the Field Code/Value pairs
and the cut images (img/). TLS with cert.pem/key.pem (CN idcloud.callenex.com); the tests trust it through
truststore.p12 (password changeit). One log line per request; GET /requests lists them (kept in memory).
Usage: python3 stubs/recognition/server.py [port]   (default: the port in data.json, on 127.0.0.1)"""
import base64
import json
import os
import re
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    DATA = json.load(f)
PATH = '/iCarSAAS.WsPublic/WsDocument.asmx'
NS = 'http://IdCloud.calleNex/WS/'
LOCK = threading.Lock()
REQUESTS = []


def element(body, name):
    """Text of the first <name> element (any prefix), or None when absent."""
    m = re.search(r'<(?:\w+:)?%s(?:\s[^>]*)?(?:/>|>(.*?)</(?:\w+:)?%s>)' % (name, name), body, re.S)
    return None if m is None else (m.group(1) or '')


def answer(result, messages='', extra=''):
    return ('<?xml version="1.0" encoding="utf-8"?>'
            '<soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>'
            '<AnalyzeDocumentV2ExResponse xmlns="%s"><AnalyzeDocumentV2ExResult>'
            '<Result>%s</Result><Warning/><Messages>%s</Messages>%s'
            '</AnalyzeDocumentV2ExResult></AnalyzeDocumentV2ExResponse></soap:Body></soap:Envelope>'
            % (NS, result, messages, extra))


def refusal(key):
    m = DATA['messages'][key]
    return answer('NotProcessed', '<Message><Code>%d</Code><Description>%s</Description></Message>'
                  % (m['code'], escape(m['description']))), m['description']


def analyze(body):
    account = {'company': element(body, 'Company'), 'user': element(body, 'User'), 'password': element(body, 'Pwd')}
    doc = element(body, 'DocInV2Ex') or ''
    image1, image2 = element(doc, 'Image1'), element(doc, 'Image2')
    data1 = element(image1 or '', 'Image') or ''
    data2 = element(image2, 'Image') if image2 is not None else None
    faces = sum(len(re.findall(r'<faceImage>.+?</faceImage>',
                               base64.b64decode(d).decode('utf-16-le', 'replace'), re.S))
                for d in re.findall(r'<DeviceInfo>([^<]*)</DeviceInfo>', doc))
    seen = {'user': account['user'], 'image1': len(data1), 'image2': None if data2 is None else len(data2),
            'faces': faces}
    if account not in DATA['accounts']:
        xml, outcome = refusal('bad_credentials')
    elif not data1:
        xml, outcome = refusal('empty_image')
    else:
        fields = ''.join('<Field><Code>%s</Code><Value>%s</Value></Field>' % (escape(c), escape(v))
                         for c, v in DATA['fields'])
        images = ''
        for name, file in DATA['images'].items():
            if name == 'Image2cut' and data2 is None:
                continue
            with open(os.path.join(HERE, 'img', file), 'rb') as f:
                images += '<%s>%s</%s>' % (name, base64.b64encode(f.read()).decode(), name)
        xml, outcome = answer('Ok', '', '<Fields>%s</Fields>%s' % (fields, images)), 'Ok, %d fields' % len(DATA['fields'])
    seen['outcome'] = outcome
    return xml, seen


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, status, body, ctype):
        data = body.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path != '/requests':
            return self.reply(404, 'not found', 'text/plain')
        with LOCK:
            self.reply(200, json.dumps(REQUESTS), 'application/json')

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8', 'replace')
        action = self.headers.get('SOAPAction', '').strip('"')
        if self.path != PATH or action != NS + 'AnalyzeDocumentV2Ex':
            return self.reply(404, 'not found', 'text/plain')
        xml, seen = analyze(body)
        with LOCK:
            REQUESTS.append(seen)
        print('AnalyzeDocumentV2Ex user=%(user)s image1=%(image1)d b64 chars image2=%(image2)s faces=%(faces)d'
              ' -> %(outcome)s' % seen, flush=True)
        self.reply(200, xml, 'text/xml; charset=utf-8')


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else DATA['port']
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(HERE, 'cert.pem'), os.path.join(HERE, 'key.pem'))
    server.socket = tls.wrap_socket(server.socket, server_side=True)
    print('recognition stand-in on https://127.0.0.1:%d%s' % (port, PATH), flush=True)
    server.serve_forever()
