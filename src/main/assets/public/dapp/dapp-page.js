// The dApp browser's document-start script: the page side of DappBridge's protocol over the
// injected window.OxyonWalletBridge. It gives the dApp one provider object, window.oxyonWallet:
// request({method, params, xyoNetwork}) answers with a promise, on(event, handler) hears the
// wallet's events, and xyoClient() asks for the XYO client (xyo-client.js) and answers with it.
(function () {
  'use strict';
  var bridge = window.OxyonWalletBridge;
  if (!bridge || window.oxyonWallet) return;

  // One random token per document; DappBridge answers only the document that said hello with it.
  var bytes = crypto.getRandomValues(new Uint8Array(16));
  var token = Array.prototype.map.call(bytes, function (b) {
    return (b + 256).toString(16).slice(1);
  }).join('');
  var nextId = 1;
  var pending = {};
  var handlers = {};

  function send(message) {
    message.token = token;
    bridge.postMessage(JSON.stringify(message));
  }

  bridge.onmessage = function (event) {
    var message;
    try {
      message = JSON.parse(event.data);
    } catch (e) {
      return;
    }
    if (message.type === 'response' && pending[message.id]) {
      var settle = pending[message.id];
      delete pending[message.id];
      if ('error' in message) settle.reject(message.error);
      else settle.resolve(message.result);
    } else if (message.type === 'event') {
      (handlers[message.event] || []).slice().forEach(function (handler) {
        handler(message.data);
      });
    }
  };

  var provider = {
    request: function (args) {
      var id = String(nextId++);
      var message = { type: 'request', id: id, method: args.method, params: args.params === undefined ? [] : args.params };
      if (args.xyoNetwork !== undefined) message.xyoNetwork = args.xyoNetwork;
      return new Promise(function (resolve, reject) {
        pending[id] = { resolve: resolve, reject: reject };
        send(message);
      });
    },
    on: function (event, handler) {
      (handlers[event] = handlers[event] || []).push(handler);
      return provider;
    },
    // xyo-client.js sets window.xyo and fires 'xyo:client' once the app has put it into the page.
    xyoClient: function () {
      if (window.xyo) return Promise.resolve(window.xyo);
      return new Promise(function (resolve) {
        window.addEventListener('xyo:client', function () { resolve(window.xyo); }, { once: true });
        send({ type: 'xyoClient' });
      });
    }
  };
  Object.defineProperty(window, 'oxyonWallet', { value: Object.freeze(provider) });
  send({ type: 'hello' });
})();
