#!/usr/bin/env python3
"""Stand-in for the site that hosts the applet: not the site's real results script.

Serves the project's files on localhost:8000 (the JNLP, the question file, target/test.jar) and,
for the path the applet's CallCGI parameter names (/cgi-bin/results), appends the query string it
receives, such as ivan+3+1+RigthAnsvers:1, as one line to results.txt, then answers with a short
text. Run it from the project's root: python3 stubs/site.py
"""
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit


class Site(SimpleHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/cgi-bin/results":
            return super().do_GET()
        with open("results.txt", "a", encoding="utf-8") as results:
            results.write(url.query + "\n")
        body = b"OK\n"
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


ThreadingHTTPServer(("localhost", 8000), Site).serve_forever()
