# Writes rows.json: two gai_process rows per *.flow.json here, the flow stored as the code stores it (Base64 of the
# JSON): id = defId in the PROPERTY build, id = defId + 100 with "paramMode": "VARIABLE" in the VARIABLE build.
import base64, glob, json, os
os.chdir(os.path.dirname(os.path.abspath(__file__)))
rows = []
for f in sorted(glob.glob('*.flow.json')):
    for mode, offset in (('PROPERTY', 0), ('VARIABLE', 100)):
        flow = json.load(open(f, encoding='utf-8'))
        flow['defId'] += offset
        flow['paramMode'] = mode
        flow['number'] += '_' + mode.lower()
        rows.append({'id': flow['defId'], 'number': flow['number'], 'name': flow['name'], 'enable': '1',
                     'flow': base64.b64encode(json.dumps(flow, ensure_ascii=False).encode('utf-8')).decode('ascii')})
json.dump({'gai_process': rows}, open('rows.json', 'w'), indent=1)
