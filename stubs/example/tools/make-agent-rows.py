# Writes agent-rows.json: a ReAct agent whose tools are an OpenAPI tool imported from a swagger document (API key in a
# header), a RESTful tool, and the same OpenAPI tool with a token from the server: OAuth client credentials
# (calc_oauth) and the host access token by getToken (calc_token) and by getAppToken.do + login.do (calc_login), all on
# the tool API example server (client id and secret: its defaults).
# Arguments: [tool API base URL] [API key].
import json, os, sys
os.chdir(os.path.dirname(os.path.abspath(__file__)))
api = sys.argv[1] if len(sys.argv) > 1 else 'http://127.0.0.1:8766'
key = sys.argv[2] if len(sys.argv) > 2 else 'example-key-42'
swagger = {
    'openapi': '3.0.1', 'info': {'title': 'calc', 'version': '1'}, 'servers': [{'url': api}],
    'paths': {'/calc/{op}': {'get': {
        'operationId': 'calc', 'summary': 'computes a op b (op: add, sub or mul)',
        'parameters': [{'name': 'op', 'in': 'path', 'required': True, 'schema': {'type': 'string'}},
                       {'name': 'a', 'in': 'query', 'required': True, 'schema': {'type': 'integer'}},
                       {'name': 'b', 'in': 'query', 'required': True, 'schema': {'type': 'integer'}}],
        'responses': {'200': {'description': 'the result'}}, 'security': [{'key': []}]}}},
    'components': {'securitySchemes': {'key': {'type': 'apiKey', 'name': 'X-API-KEY', 'in': 'header'}}}}
openapi = {'swaggerSchema': json.dumps(swagger), 'authtype': 'service', 'timeout': 10,
           'serviceConfig': {'location': 'header', 'paramName': 'X-API-KEY', 'paramValue': key},
           'llmSchema': json.dumps(swagger)}
client, secret = 'example-client', 'example-secret-7'
oauth = {'swaggerSchema': json.dumps(swagger), 'authtype': 'oauth', 'timeout': 10, 'llmSchema': json.dumps(swagger),
         'oauthConfig': {'tokenUrl': api + '/oauth/token', 'clientId': client, 'clientSecret': secret, 'scope': 'calc'}}
def host_token(path):
    return {'swaggerSchema': json.dumps(swagger), 'authtype': 'cosmic_access_token', 'timeout': 10, 'llmSchema': json.dumps(swagger),
            'cosmicAccessTokenConfig': {'client_id': client, 'client_secret': secret, 'accountId': '100001',
                                        'username': 'admin', 'tokenUrl': api + path}}
rest = {'url': api, 'authtype': 'service', 'timeout': 10,
        'serviceConfig': {'location': 'header', 'paramName': 'X-API-KEY', 'paramValue': key},
        'apiList': [{'operationId': 'text', 'name': 'text', 'location': '/text', 'method': 'POST',
                     'contentType': 'application/json', 'description': 'upper-cases a text and counts its words',
                     'inputParams': {'text': {'type': 'string', 'desc': 'the text'}},
                     'outputParams': {'upper': {'type': 'string'}, 'words': {'type': 'integer'}}}]}
rows = {
    'gai_tool': [
        {'id': 62201, 'number': 'p12_calc_openapi', 'name': 'calc', 'enable': '1', 'status': 'C', 'tool_type': 'third_openapi',
         'description': 'computes a op b', 'config_tag': json.dumps(openapi)},
        {'id': 62202, 'number': 'p12_text_rest', 'name': 'textstats', 'enable': '1', 'status': 'C', 'tool_type': 'restful_api',
         'description': 'upper-cases a text and counts its words', 'config_tag': json.dumps(rest)}] + [
        {'id': 62200 + i, 'number': 'p17_' + name, 'name': name, 'enable': '1', 'status': 'C', 'tool_type': 'third_openapi',
         'description': 'computes a op b', 'config_tag': json.dumps(config)}
        for i, name, config in ((3, 'calc_oauth', oauth), (4, 'calc_token', host_token('/kapi/oauth2/getToken')),
                                (5, 'calc_login', host_token('/api/login.do')))],
    'gai_agent': [
        {'id': 62221, 'number': 'p12_tools_agent', 'name': 'Tools agent (ReAct)', 'enable': '1', 'status': 'C',
         'rolemode': 'react', 'llm': 'GPT35_LOCAL', 'llmstyle': '', 'remembercount': 1, 'repoautocall': 0,
         'roledesc_tag': 'You compute with the calc tool and count words with the textstats tool.',
         'gai_agent_tool': [{'tool': 62201, 'seq': 1, 'selected_tag': json.dumps({'operations': 'calc', 'operationName': 'calc'})},
                            {'tool': 62202, 'seq': 2, 'selected_tag': json.dumps({'operations': 'text', 'operationName': 'textstats'})}] + [
                            {'tool': 62200 + i, 'seq': i, 'selected_tag': json.dumps({'operations': 'calc', 'operationName': 'calc'})}
                            for i in (3, 4, 5)]}]}
json.dump(rows, open('agent-rows.json', 'w'), indent=1)
