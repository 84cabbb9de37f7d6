-- Sample data of the settlement and credit reports, on top of cash_funds.sql (orgs G01 > A01, B01 in view V01;
-- CNY, and USD at 7). Query date 2026-06-30; two bank flows dated from today for the home-page chart.
INSERT INTO tda_bigamountset (id, bigamountgetterway, amount, currency) VALUES (1000, '1', 100, 1);
INSERT INTO tda_settledetail (id, entityname, billno, org, oppname, region, currency, creditamount, debitamount,
  bizdate, usage) VALUES
  (1001, 'bei_transdetail', 'T-001', 2, '供应商甲', 'domestic', 1, 0, 300, '2026-06-30', '货款'),
  (1002, 'bei_transdetail', 'T-002', 3, '客户乙', 'overseas', 2, 50, 0, '2026-06-30', '回款'),
  (1003, 'bei_transdetail', 'T-003', 1, '银行利息', 'domestic', 1, 80, 0, '2026-06-15', '利息'),
  (1004, 'bei_transdetail', 'T-004', 2, '供应商丙', 'overseas', 1, 0, 500, '2026-03-10', '设备款'),
  (1005, 'bei_transdetail', 'T-005', 3, '客户丁', 'domestic', 1, 200, 0, '2025-11-20', '回款'),
  (1006, 'cas_paybill', 'P-001', 2, '供应商甲', 'domestic', 1, 0, 1000, '2026-06-30', '货款'),
  (1007, 'bei_transdetail', 'T-006', 1, '内部调拨', 'domestic', 1, 20, 20, '2026-06-30', '调拨'),
  (1008, 'bei_transdetail', 'T-007', 2, '客户戊', 'domestic', 1, 600, 0, DATEADD('DAY', -5, CURRENT_DATE), '回款'),
  (1009, 'bei_transdetail', 'T-008', 3, '供应商己', 'overseas', 2, 0, 150, DATEADD('MONTH', -4, CURRENT_DATE), '材料款');
INSERT INTO bd_bankcate (id, number, name) VALUES (1102, 'HSBC', '汇丰银行');
INSERT INTO bd_finorginfo (id, number, name, bankcate) VALUES (1100, 'F01', '中国银行北京分行', 30),
  (1101, 'F02', '汇丰银行香港分行', 1102);
INSERT INTO cfm_credittype (id, number, name) VALUES (1110, 'LOAN', '流动资金贷款'), (1111, 'LC', '信用证');
INSERT INTO cfm_creditlimit (id, creditno, contractno, org, banktype, finorg, isdomestic, creditprop, credittype,
  currency, totalamt, useamt, startdate, enddate, guartype, closedate) VALUES
  (1120, 'CR-001', 'HT-001', 2, 'finorg', 1100, '1', 'circle', 1110, 1, 1000, 300, '2026-01-01', '2026-12-31', ',credit,guarantee,', NULL),
  (1121, 'CR-002', 'HT-002', 3, 'finorg', 1101, '0', 'fix', 1111, 2, 100, 40, '2025-07-01', '2027-06-30', ',pledge,', '2026-06-20'),
  (1122, 'CR-003', 'HT-003', 1, 'finorg', 1100, '1', 'circle', 1110, 1, 800, 0, '2025-01-01', '2025-12-31', ',credit,', NULL),
  (1123, 'CR-004', 'HT-004', 1, 'org', 1100, '1', 'fix', 1110, 1, 500, 0, '2026-02-01', '2027-01-31', NULL, NULL);
