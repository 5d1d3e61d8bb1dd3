// Stand-in for the gateway, which can't be had here: a plain socket.io server that hands the
// agent its work. It refuses an agent whose auth token or connectionID header differs from its
// settings, sends each JSON line typed on its standard input to the agent as a "message" event,
// and prints every reply with the event name it came on. Settings (defaults match config.json):
// GATEWAY_PORT, GATEWAY_PATH, GATEWAY_TOKEN, GATEWAY_CONNECTION_ID.
// Run: npm ci --prefix stubs/gateway && node stubs/gateway/gateway.js
const { Server } = require("socket.io");
const readline = require("readline");

const port = Number(process.env.GATEWAY_PORT || 3000);
const path = process.env.GATEWAY_PATH || "/gateway/socket.io";
const token = process.env.GATEWAY_TOKEN || "stub-token";
const connectionID = process.env.GATEWAY_CONNECTION_ID || "stub-connection";

const io = new Server(port, { path });

io.use((socket, next) => {
  if (socket.handshake.auth.token !== token) {
    return next(new Error("Invalid token"));
  }
  if (socket.handshake.headers.connectionid !== connectionID) {
    return next(new Error("Invalid connection ID"));
  }
  next();
});

io.on("connection", (socket) => {
  console.log(`agent connected (vhost ${socket.handshake.headers.vhost})`);
  socket.onAny((event, reply) => console.log(`${event} ${JSON.stringify(reply)}`));
  socket.on("disconnect", (reason) => console.log(`agent disconnected: ${reason}`));
});

readline.createInterface({ input: process.stdin }).on("line", (line) => {
  if (!line.trim()) {
    return;
  }
  try {
    io.emit("message", JSON.parse(line));
  } catch (error) {
    console.log(`not sent, not JSON: ${error.message}`);
  }
});

console.log(`gateway listening on port ${port}, path ${path}`);
