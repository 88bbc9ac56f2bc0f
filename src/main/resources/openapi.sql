CREATE TABLE IF NOT EXISTS t_openapi_api (fid BIGINT PRIMARY KEY, fnumber VARCHAR, furl VARCHAR, fappid VARCHAR,
  fapprealid VARCHAR, fcloudid VARCHAR, fservicetype VARCHAR, fhttpmethod VARCHAR, fbizobject VARCHAR, fclassname VARCHAR,
  fmethodname VARCHAR, fnamespace VARCHAR, fwsinputparam VARCHAR, fwsoutputparam VARCHAR, fwsmethodname VARCHAR,
  foutparawithoutstatus BOOLEAN, fapideftype VARCHAR, foperation VARCHAR, freqmulvalparams VARCHAR, fenable BOOLEAN,
  floginapi BOOLEAN, finscript VARCHAR, foutscript VARCHAR);
CREATE TABLE IF NOT EXISTS t_openapi_app (fappid VARCHAR PRIMARY KEY, fname VARCHAR, fenable BOOLEAN);
CREATE TABLE IF NOT EXISTS t_openapi_thirdapp (fid BIGINT PRIMARY KEY, fnumber VARCHAR, fenable BOOLEAN,
  fenabletime TIMESTAMP, fstoptime TIMESTAMP, fallowallapi BOOLEAN, fapis VARCHAR, fipwhitelist VARCHAR);
CREATE TABLE IF NOT EXISTS t_openapi_statdata_min (ftime BIGINT, fapiid BIGINT, fthirdid BIGINT, fcnt BIGINT,
  fsuccesscnt BIGINT, fcost BIGINT);
CREATE TABLE IF NOT EXISTS t_openapi_statdata_sum (ftime BIGINT, fapiid BIGINT, fthirdid BIGINT, fcnt BIGINT,
  fsuccesscnt BIGINT, fcost BIGINT, ftype INT);
CREATE TABLE IF NOT EXISTS openapi_log_data (id BIGINT PRIMARY KEY, opdesc VARCHAR(200), request VARCHAR(1800),
  response VARCHAR(1800), errmsg VARCHAR(1800), opname VARCHAR, status BOOLEAN, opdate TIMESTAMP, thirdappname VARCHAR,
  username VARCHAR, userid BIGINT, ip VARCHAR(50), cloudname VARCHAR, appname VARCHAR, bizobject VARCHAR(50),
  timecost BIGINT, operationtimecost BIGINT, apiid BIGINT, traceid VARCHAR);
CREATE TABLE IF NOT EXISTS openapi_log_detail (id BIGINT PRIMARY KEY, reqpara_tag VARCHAR, resppara_tag VARCHAR,
  opdate TIMESTAMP);
