# Writes agent-rows.json: a ReAct agent whose tools are an OpenAPI tool imported from a swagger document (API key in a
# header) and a RESTful tool, both on the tool API example server.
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
         'description': 'upper-cases a text and counts its words', 'config_tag': json.dumps(rest)}],
    'gai_agent': [
        {'id': 62221, 'number': 'p12_tools_agent', 'name': 'Tools agent (ReAct)', 'enable': '1', 'status': 'C',
         'rolemode': 'react', 'llm': 'GPT35_LOCAL', 'llmstyle': '', 'remembercount': 1, 'repoautocall': 0,
         'roledesc_tag': 'You compute with the calc tool and count words with the textstats tool.',
         'gai_agent_tool': [{'tool': 62201, 'seq': 1, 'selected_tag': json.dumps({'operations': 'calc', 'operationName': 'calc'})},
                            {'tool': 62202, 'seq': 2, 'selected_tag': json.dumps({'operations': 'text', 'operationName': 'textstats'})}]}]}
json.dump(rows, open('agent-rows.json', 'w'), indent=1)
