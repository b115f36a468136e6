#!/usr/bin/env python3
"""Stand-in for a raw network printer, the kind CUPS's socket:// backend sends to: it listens on
127.0.0.1:PORT and saves the bytes of each connection, one job, whole, as the next numbered
file NNNNNN.job in FOLDER. A connection that sends nothing is no job.
Usage: rawprinter.py PORT FOLDER"""
import os
import socketserver
import sys

port, folder = int(sys.argv[1]), sys.argv[2]
os.makedirs(folder, exist_ok=True)


class Job(socketserver.StreamRequestHandler):
    def handle(self):
        data = self.rfile.read()
        if data:
            number = len([f for f in os.listdir(folder) if f.endswith(".job")]) + 1
            part = os.path.join(folder, "partial")
            with open(part, "wb") as f:
                f.write(data)
            os.rename(part, os.path.join(folder, "%06d.job" % number))


socketserver.TCPServer.allow_reuse_address = True
socketserver.TCPServer(("127.0.0.1", port), Job).serve_forever()
