# Stand-in for the app's backend: answers the task screen's POST /task (form field user_id)
# with that user's entry in users.json, a file that ships beside it.
# Start: python3 stubs/backend/server.py [port]   (port 8642 unless given)
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

USERS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "users.json")


class TaskHandler(BaseHTTPRequestHandler):

    def do_POST(self):
        if self.path != "/task":
            self.send_error(404)
            return
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))
        user_id = form.get("user_id", [""])[0]
        with open(USERS, encoding="utf-8") as f:
            users = json.load(f)
        answer = users.get(user_id, {"message": "No task for you at the moment."})
        body = json.dumps(answer).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
    server = HTTPServer(("localhost", port), TaskHandler)
    print("backend stand-in on http://localhost:%d/task" % port, flush=True)
    server.serve_forever()
