/*
 * Holds the rootfs-side client of the device bridge as a node script, plus the list of command
 * names it accepts. Each listed command is a wrapper that calls the script with its own name. The
 * script turns that command's arguments or stdin into a JSON request, drops it into the shared
 * bridge folder, and waits for the app's matching response file. The folder is the one
 * ProotManager binds into the guest at /tmp/device-bridge.
 */
package app.privimex.proot

/**
 * The rootfs side of [DeviceBridge]: `privimex-bridge` (node) writes `<id>.req` JSON into the bridge folder
 * (PRIVIMEX_BRIDGE_DIR or /tmp/device-bridge) and prints `<id>.resp`; each command in [COMMANDS] is a wrapper for it.
 */
internal object BridgeScripts {
    /**
     * The script's own build table accepts exactly these twenty names; any other name prints usage
     * and exits with status 2.
     */
    val COMMANDS = listOf(
        "termux-toast", "termux-location", "termux-clipboard-get", "termux-clipboard-set", "termux-battery-status",
        "termux-vibrate", "termux-camera-photo", "termux-notification", "termux-device-info", "termux-calendar-list",
        "termux-calendar-insert", "termux-tts-speak", "termux-wifi-connectioninfo", "termux-volume", "termux-torch",
        "termux-share", "bsh", "am", "intent", "shizuku",
    )

    /**
     * Flags are taken out of the argument list before the rest is used as positional values or
     * text. Text comes from the arguments, or from stdin when it is not a terminal. guest() strips
     * the PRIVIMEX_ROOTFS prefix so the app gets guest paths. The request is written as .tmp and
     * then renamed to .req, so the app never reads half a file. It polls every 100 ms for up to
     * 120 s and exits 124 on timeout. A response that fails to parse is taken as still being
     * written and retried after 50 ms. An error exits 1, a stdout field is passed through with its
     * exit code, output or result strings are printed, and any other response is printed as JSON.
     */
    const val CLIENT = """#!/usr/bin/env node
// PriviMex device bridge client: writes <id>.req JSON into the bridge folder and prints <id>.resp.
const fs = require('fs'), path = require('path');
const dir = process.env.PRIVIMEX_BRIDGE_DIR || '/tmp/device-bridge';
const root = process.env.PRIVIMEX_ROOTFS || '';
const [cmd, ...a] = process.argv.slice(2);
const opt = (...flags) => { for (const f of flags) { const i = a.indexOf(f); if (i >= 0) return a.splice(i, 2)[1]; } };
const has = (f) => { const i = a.indexOf(f); if (i >= 0) a.splice(i, 1); return i >= 0; };
const num = (v) => (v === undefined ? undefined : Number(v));
const input = () => a.length ? a.join(' ') : (process.stdin.isTTY ? '' : fs.readFileSync(0, 'utf8').replace(/\n$/, ''));
const guest = (p) => { const r = path.resolve(p); return root && r.startsWith(root + '/') ? r.slice(root.length) : r; };
const streams = { call: 0, system: 1, ring: 2, music: 3, alarm: 4, notification: 5 };
const build = {
  'termux-toast': () => ({ short: has('-s'), text: input() }),
  'termux-location': () => ({}),
  'termux-clipboard-get': () => ({}),
  'termux-clipboard-set': () => ({ text: input() }),
  'termux-battery-status': () => ({}),
  'termux-vibrate': () => ({ duration: num(opt('-d')) }),
  'termux-camera-photo': () => ({ camera: num(opt('-c')), file: guest(a[0] || 'photo.jpg') }),
  'termux-notification': () => ({ title: opt('-t', '--title'), content: opt('-c', '--content'), id: num(opt('-i', '--id')) }),
  'termux-device-info': () => ({}),
  'termux-calendar-list': () => ({ from: num(opt('--from')), to: num(opt('--to')) }),
  'termux-calendar-insert': () => ({ title: opt('-t'), description: opt('-d'), location: opt('-l'), start: num(opt('-s')), end: num(opt('-e')), calendar_id: num(opt('-c')) }),
  'termux-tts-speak': () => ({ text: input() }),
  'termux-wifi-connectioninfo': () => ({}),
  'termux-volume': () => ({ stream: a[0] in streams ? streams[a[0]] : num(a[0]), volume: num(a[1]) }),
  'termux-torch': () => ({ enabled: a[0] !== 'off' }),
  'termux-share': () => ({ text: input() }),
  'bsh': () => { const e = opt('-e'); return e !== undefined ? { eval: e } : a[0] ? { file: guest(a[0]) } : { code: input() }; },
  'am': () => ({ args: a }),
  'intent': () => JSON.parse(input() || '{}'),
  'shizuku': () => ({ command: input() }),
};
if (!build[cmd]) { console.error('usage: privimex-bridge <' + Object.keys(build).join('|') + '> [args]'); process.exit(2); }
const id = Date.now() + '-' + process.pid + '-' + Math.random().toString(36).slice(2, 8);
fs.mkdirSync(dir, { recursive: true });
fs.writeFileSync(path.join(dir, id + '.tmp'), JSON.stringify({ ...build[cmd](), cmd }));
fs.renameSync(path.join(dir, id + '.tmp'), path.join(dir, id + '.req'));
const respFile = path.join(dir, id + '.resp'), deadline = Date.now() + 120000;
const poll = () => {
  if (!fs.existsSync(respFile)) {
    if (Date.now() > deadline) { console.error(cmd + ': no answer from the app'); process.exit(124); }
    return setTimeout(poll, 100);
  }
  let r;
  try { r = JSON.parse(fs.readFileSync(respFile, 'utf8')); } catch { return setTimeout(poll, 50); } // still being written
  fs.unlinkSync(respFile);
  if (r.error !== undefined) { console.error(cmd + ': ' + r.error); process.exit(1); }
  if (r.stdout !== undefined) { process.stdout.write(r.stdout); process.stderr.write(r.stderr || ''); process.exit(r.exitCode || 0); }
  const text = [r.output, r.result !== 'null' ? r.result : undefined].filter((s) => typeof s === 'string' && s !== '').join('\n');
  if (r.output !== undefined || typeof r.result === 'string') { if (text) console.log(text); process.exit(r.exit_code || 0); }
  console.log(JSON.stringify(r, null, 2));
};
poll();
"""
}
