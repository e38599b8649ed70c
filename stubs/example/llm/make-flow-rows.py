# Writes flow-rows.json: the prompt rows of rows.json, one gai_process row per *.flow.json here (the flow stored as the
# code stores it: Base64 of the JSON) and the purchase orders the QueryEntity node finds.
import base64, glob, json, os
os.chdir(os.path.dirname(os.path.abspath(__file__)))
rows = json.load(open('rows.json', encoding='utf-8'))
rows['gai_process'] = []
for f in sorted(glob.glob('*.flow.json')):
    flow = json.load(open(f, encoding='utf-8'))
    rows['gai_process'].append({'id': flow['defId'], 'number': flow['number'], 'name': flow['name'], 'enable': '1',
                                'flow': base64.b64encode(json.dumps(flow, ensure_ascii=False).encode('utf-8')).decode('ascii')})
rows['demo_purorder'] = [
    {'billno': 'PO-7001', 'billstatus': 'C', 'amount': 1200, 'remark': 'office chairs'},
    {'billno': 'PO-7002', 'billstatus': 'A', 'amount': 80, 'remark': 'paper'}]
json.dump(rows, open('flow-rows.json', 'w', encoding='utf-8'), indent=1, ensure_ascii=False)
