-- Sample rows for GatewayExample: a runtime app, a third-party app (id 1001) with a whitelist and
-- grants, and two APIs, the first with a request and a response script.
INSERT INTO t_openapi_app(fappid, fname, fenable) VALUES ('demo', 'Demo app', TRUE);
INSERT INTO t_openapi_thirdapp(fid, fnumber, fenable, fenabletime, fstoptime, fallowallapi, fapis, fipwhitelist)
VALUES (1001, 'partner', TRUE, TIMESTAMP '2020-01-01 00:00:00', NULL, FALSE, '/v2/demo/hello', '10.0.0.1-10.0.0.99,192.168.1.7');
INSERT INTO t_openapi_api(fid, fnumber, furl, fappid, fapprealid, fcloudid, fservicetype, fhttpmethod, fbizobject,
  fclassname, fmethodname, foutparawithoutstatus, fapideftype, foperation, freqmulvalparams, fenable, floginapi,
  finscript, foutscript)
VALUES (1, 'hello', '/v2/demo/hello', 'demo', 'demo01', 'cloud1', 'JavaMethod', 'POST', 'bd_demo',
  'demo.HelloService', 'hello', FALSE, 'custom', 'save', 'ids,tags', TRUE, FALSE,
  'reqData.put("name", String(reqData.get("name")).toUpperCase()); reqData',
  'JSON.stringify({greeting: "hello " + reqData.get("name"), status: respData})');
INSERT INTO t_openapi_api(fid, fnumber, furl, fappid, fenable, floginapi)
VALUES (2, 'bye', '/v2/demo/bye', 'demo', TRUE, FALSE);
