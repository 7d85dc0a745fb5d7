// Stand-in for the ad server's script (made-up), served as ads/banner.js by
// stubs/server/transitstub/TransitServer; the app's page calls window.abp.initialize().
window.abp = {
  initialize: function () {
    var key = (document.currentScript && document.currentScript.src.split('key=')[1]) || 'Default';
    var ad = document.createElement('div');
    ad.style.cssText = 'font:16px sans-serif;padding:8px;background:#ffd;text-align:center';
    ad.textContent = 'Anuncio de prueba (' + key + ')';
    (document.body || document.documentElement).appendChild(ad);
  }
};
