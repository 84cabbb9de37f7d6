-- Sample data for the runner: a group with two subordinate orgs in one org view, funds in CNY and USD.
INSERT INTO bd_currency (id, number, name, sign) VALUES (1, 'CNY', '人民币', '¥'), (2, 'USD', '美元', '$');
INSERT INTO bos_org (id, number, name, simplename, basecurrency) VALUES
  (1, 'G01', '集团', '集团', 1), (2, 'A01', '子公司A', 'A', 1), (3, 'B01', '子公司B', 'B', 1);
INSERT INTO bos_org_viewschema (id, number, name) VALUES (10, 'V01', '资金视图');
INSERT INTO bos_org_structure (id, view, org, parent) VALUES (11, 10, 1, NULL), (12, 10, 2, 1), (13, 10, 3, 1);
INSERT INTO bd_exrate (id, sourcecurrency, targetcurrency, rate, effectdate) VALUES (20, 2, 1, 7, '2026-01-01');
INSERT INTO bd_bankcate (id, number, name) VALUES (30, 'BOC', '中国银行');
INSERT INTO bos_formmeta (id, number, name) VALUES (40, 'tda_cashbalanceavailrpt', '可用资金分析表');
INSERT INTO tda_cashfunds (id, company, account, bizdate, bankcate, finorgtype, isdomestic, isdomestic_fund, currency,
  fundtype, frate, valibalance, restrictedamt, isoffset) VALUES
  (50, 1, 'G-1', '2026-06-30', 30, '0', '1', '1', 1, 0, 0.35, 100, 20, '0'),
  (51, 2, 'A-1', '2026-06-30', 30, '0', '0', '0', 2, 2, 1.50, 10, 0, '0'),
  (52, 3, 'B-1', '2026-06-30', 30, '0', '1', '1', 1, 0, 0.35, 50, 5, '1'),
  (53, 3, 'B-2', '2026-05-31', 30, '0', '1', '1', 1, 0, 0.35, 999, 0, '0'),
  (54, 3, 'B-2', '2026-06-29', 30, '0', '1', '1', 1, 0, 0.35, 30, 0, '0');
