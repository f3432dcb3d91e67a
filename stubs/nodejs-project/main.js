// Stand-in for the web app that the real nodejs-project asset holds: listens on 127.0.0.1:3000,
// answers every GET with a small HTML page, and answers and logs POSTs such as /phone/accept and
// /phone/reject.
const http = require('http');

http.createServer((req, res) => {
  if (req.method === 'POST') {
    console.log('POST ' + req.url);
    req.resume();
    req.on('end', () => {
      res.writeHead(200, { 'Content-Type': 'text/plain' });
      res.end('ok');
    });
    return;
  }
  res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
  res.end('<!doctype html><html><head><title>Oasis</title></head><body><h1>Oasis</h1><p>'
    + req.url.replace(/[<>&]/g, '') + '</p></body></html>');
}).listen(3000, '127.0.0.1', () => console.log('Oasis stand-in listening on 127.0.0.1:3000'));
