#!/usr/bin/env python3
"""Starts every stand-in server of stubs/servers on 127.0.0.1, one port each, in one process.

Each module here that defines PORT and Handler (a http.server.BaseHTTPRequestHandler) is served.
Usage: python3 stubs/servers/run.py   (Ctrl-C stops them)
"""
import importlib, os, pkgutil, sys, threading
from http.server import ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)


def main():
    servers = []
    for info in sorted(pkgutil.iter_modules([HERE]), key=lambda m: m.name):
        if info.name in ("run", "common"):
            continue
        module = importlib.import_module(info.name)
        if hasattr(module, "PORT") and hasattr(module, "Handler"):
            try:
                server = ThreadingHTTPServer(("127.0.0.1", module.PORT), module.Handler)
            except OSError as e:  # the port is taken, e.g. by another run of these servers
                print(f"{info.name}: port {module.PORT} not served: {e}", flush=True)
                continue
            server.daemon_threads = True
            threading.Thread(target=server.serve_forever, daemon=True).start()
            servers.append(server)
            print(f"{info.name}: http://127.0.0.1:{module.PORT}/", flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass
    for server in servers:
        server.shutdown()


if __name__ == "__main__":
    main()
