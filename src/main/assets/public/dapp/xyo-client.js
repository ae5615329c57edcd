// The XYO client for a dApp, which the app puts into the page when dapp-page.js asks for it:
// window.xyo.client(network) gives a client whose request(method, params) goes out as a provider
// request carrying that network as xyoNetwork.
(function () {
  'use strict';
  var provider = window.oxyonWallet;
  if (!provider || window.xyo) return;

  function client(network) {
    return Object.freeze({
      network: network,
      request: function (method, params) {
        return provider.request({ method: method, params: params, xyoNetwork: network });
      }
    });
  }
  Object.defineProperty(window, 'xyo', { value: Object.freeze({ client: client }) });
  window.dispatchEvent(new Event('xyo:client'));
})();
