# Writes tools-rows.json: the flow tools.flow.json as a gai_process row (Base64 of the JSON, as the code stores it) and
# its three tools as gai_tool rows: a RESTful tool on the tool API example server (API key in a header), an MCP tool on
# the MCP example server and a host action tool (the project's StringAction, join). Arguments: [tool API base URL] [MCP SSE URL] [API key].
import base64, json, os, sys
os.chdir(os.path.dirname(os.path.abspath(__file__)))
api = sys.argv[1] if len(sys.argv) > 1 else 'http://127.0.0.1:8766'
mcp = sys.argv[2] if len(sys.argv) > 2 else 'http://127.0.0.1:8765/sse'
key = sys.argv[3] if len(sys.argv) > 3 else 'example-key-42'
flow = json.load(open('tools.flow.json', encoding='utf-8'))
rest = {'url': api, 'authtype': 'service', 'timeout': 10,
        'serviceConfig': {'location': 'header', 'paramName': 'X-API-KEY', 'paramValue': key},
        'apiList': [
            {'operationId': 'text', 'name': 'text', 'location': '/text', 'method': 'POST', 'contentType': 'application/json',
             'description': 'upper-cases a text and counts its words',
             'inputParams': {'text': {'type': 'string', 'desc': 'the text'}},
             'outputParams': {'upper': {'type': 'string'}, 'words': {'type': 'integer'}}},
            {'operationId': 'calc', 'name': 'calc', 'location': '/calc/{op}', 'method': 'GET', 'contentType': 'application/json',
             'description': 'computes a op b',
             'inputParams': {'op': {'type': 'string', 'paramWay': 'path', 'desc': 'add, sub or mul'},
                             'a': {'type': 'integer', 'desc': 'left'}, 'b': {'type': 'integer', 'desc': 'right'}},
             'outputParams': {'op': {'type': 'string'}, 'result': {'type': 'integer'}}}]}
rows = {
    'gai_tool': [
        {'id': 62101, 'number': 'tool_text_api', 'name': 'text api', 'enable': '1', 'status': 'C',
         'tool_type': 'restful_api', 'config_tag': json.dumps(rest)},
        {'id': 62102, 'number': 'tool_mcp_example', 'name': 'mcp example', 'enable': '1', 'status': 'C',
         'tool_type': 'mcp_tool', 'config_tag': json.dumps({'url': mcp, 'authtype': 'no_auth'})},
        {'id': 62103, 'number': 'tool_string_join', 'name': 'string join', 'enable': '1', 'status': 'C',
         'tool_type': 'cosmic_action', 'config_tag': json.dumps({
             'serviceName': 'kd.ai.gai.core.engine.sys.action.query.StringAction', 'action': 'join', 'appId': 'gai',
             'inputParams': [{'paramName': 'str1', 'paramType': 'string'}, {'paramName': 'str2', 'paramType': 'string'}],
             'outputParams': [{'paramName': 'data', 'paramType': 'string'}], 'configParams': []})}],
    'gai_process': [
        {'id': flow['defId'], 'number': flow['number'], 'name': flow['name'], 'enable': '1',
         'flow': base64.b64encode(json.dumps(flow, ensure_ascii=False).encode('utf-8')).decode('ascii')}]}
json.dump(rows, open('tools-rows.json', 'w'), indent=1)
