// The phone UI on every crm-app.example page: a phone button and the panel #slr-phone-v37 (shown
// on /phone-home, elsewhere once the button is pressed). Every action goes through SlrPhoneTest.
(function () {
  if (window.__slrPhoneV37Installed) return;
  window.__slrPhoneV37Installed = true;
  var P = window.SlrPhoneTest;

  function el(tag, text, cls) {
    var e = document.createElement(tag);
    if (text) e.textContent = text;
    if (cls) e.className = cls;
    return e;
  }
  function button(text, action) {
    var b = el('button', text);
    b.type = 'button';
    b.onclick = function () { action(); };
    return b;
  }
  function read(name, fallback) {
    try { return JSON.parse(P[name]()); } catch (e) { return fallback; }
  }
  function section(title) {
    var s = el('section');
    s.appendChild(el('h3', title));
    var list = el('div');
    s.appendChild(list);
    panel.appendChild(s);
    return list;
  }

  var style = el('style');
  style.textContent = '#slr-phone-v37{font:400 14px "SLR Inter",sans-serif;color:#172f40;background:#fff;padding:12px}'
    + '#slr-phone-v37 section{border-top:1px solid #e5ebee;margin-top:10px}'
    + '#slr-phone-v37 .row{display:flex;flex-wrap:wrap;align-items:center;gap:6px;padding:6px 0}'
    + '#slr-phone-v37 .row span{flex:1 1 60%}'
    + '#slr-phone-v37 button,.slr-native-phone-btn{background:#087e75;color:#fff;border:0;border-radius:8px;padding:8px 12px;font:inherit}'
    + '#slr-phone-v37 input,#slr-phone-v37 select{font:inherit;padding:8px;border:1px solid #c9d6dc;border-radius:8px}'
    + '.slr-native-phone-btn{position:fixed;right:16px;bottom:16px;z-index:2147483000}';
  document.head.appendChild(style);

  var panel = el('div');
  panel.id = 'slr-phone-v37';
  panel.style.display = location.pathname === '/phone-home' ? 'block' : 'none';
  var open = button('☎ Phone', function () {
    panel.style.display = 'block';
    refresh();
    number.focus();
  });
  open.className = 'slr-native-phone-btn';

  var dial = el('div', null, 'row');
  var number = el('input');
  number.type = 'tel';
  number.placeholder = 'Number';
  var sim = el('select');
  function dialable(n) { return String(n || '').replace(/[^+0-9*#]/g, ''); }
  function typed() { return dialable(number.value); }
  dial.appendChild(number);
  dial.appendChild(sim);
  dial.appendChild(button('Call', function () { P.placeCall(typed(), parseInt(sim.value, 10)); }));
  dial.appendChild(button('SMS', function () { P.sms(typed()); }));
  dial.appendChild(button('New contact', function () { P.newContact(typed()); }));
  dial.appendChild(button('Add to contact', function () { P.existingContact(typed()); }));
  panel.appendChild(dial);
  panel.appendChild(button('Refresh', function () { refresh(); }));
  panel.appendChild(button('Close', function () { panel.style.display = 'none'; }));

  var recents = section('Recents');
  var contacts = section('Contacts');
  var blocked = section('Blocked numbers');
  var setup = section('Phone setup');

  function row(list, text, actions) {
    var r = el('div', null, 'row');
    r.appendChild(el('span', text));
    actions.forEach(function (a) { r.appendChild(button(a[0], a[1])); });
    list.appendChild(r);
  }
  function slot() { return parseInt(sim.value, 10); }

  function refresh() {
    if (!P) return;
    var chosen = sim.value;
    sim.textContent = '';
    var accounts = [{ index: -1, label: 'Default SIM' }].concat(read('phoneInfoJson', {}).accounts || []);
    accounts.forEach(function (a) {
      var o = el('option', a.label);
      o.value = String(a.index);
      sim.appendChild(o);
    });
    if (chosen) sim.value = chosen;

    recents.textContent = '';
    var calls = read('recentJson', []);
    calls.forEach(function (c) {
      var id = String(c.id);
      var text = c.name || c.number;
      text += ' · ' + c.type + ' · ' + c.time + ' · ' + c.duration;
      var actions = c.crmHidden ? [] : [
        ['Call', function () { P.placeCall(dialable(c.number), slot()); }],
        ['Block', function () { P.changeBlock(c.number, true); }]];
      actions.push(['Delete', function () { P.deleteCallIds(id); }]);
      row(recents, text, actions);
    });
    if (calls.length) recents.appendChild(button('Clear all history', function () { P.deleteAllHistory(); }));

    contacts.textContent = '';
    read('contactsJson', []).forEach(function (c) {
      var id = String(c.id);
      row(contacts, (c.favorite ? '★ ' : '') + c.name + ' · ' + c.number, [
        ['Call', function () { P.placeCall(dialable(c.number), slot()); }],
        [c.favorite ? 'Unfavourite' : 'Favourite', function () { P.setFavorite(id, !c.favorite); }],
        ['Edit', function () { P.editContact(id); }],
        ['Delete', function () { P.deleteContacts(id); }]]);
    });

    blocked.textContent = '';
    read('blockedJson', []).forEach(function (b) {
      row(blocked, b.number, [['Unblock', function () { P.changeBlock(b.number, false); }]]);
    });

    setup.textContent = '';
    var granted = read('permissionsJson', {});
    Object.keys(granted).forEach(function (k) { row(setup, k + ': ' + (granted[k] ? 'yes' : 'no'), []); });
    row(setup, 'Setup', [
      ['Ask permissions', function () { P.askPermissions(); }],
      ['Make default phone app', function () { P.askDefault(); }],
      ['Incoming call alerts', function () { P.openIncomingCallAlertSettings(); }],
      ['Native dialer', function () { P.open(); }]]);
    row(setup, 'Settings', ['ringtone', 'sim', 'call', 'contacts', 'accessibility', 'app'].map(function (type) {
      return [type, function () { P.openPhoneSettings(type); }];
    }));
  }

  window.__slrPhoneV37Refresh = refresh;
  window.__slrOpenDialer = function (n) {
    panel.style.display = 'block';
    number.value = n || '';
    refresh();
    number.focus();
  };
  window.__slrOpenContacts = function () {
    panel.style.display = 'block';
    refresh();
    contacts.scrollIntoView();
  };

  document.body.appendChild(panel);
  document.body.appendChild(open);
  refresh();
})();
