-- Demo restaurant for the trial version, run by ModeSelectionActivity inside one transaction.
-- Reader rules: lines starting with "-", "/" or "SET" are skipped, a line holding ";" ends the
-- statement, lines are joined without a separator (continuation lines start with a space).
-- DatabaseHelper has already created the app's tables; Host_info is written by the activity.

-- Trial bills (TrialVersionFacade.createBill)
CREATE TABLE IF NOT EXISTS bill_head (id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, tableid INTEGER, cust TEXT, time TEXT, partie TEXT);
CREATE TABLE IF NOT EXISTS bill_pos (id INTEGER PRIMARY KEY AUTOINCREMENT, billid INTEGER, pos_id INTEGER, item INTEGER, itemname TEXT, count INTEGER, itemsize INTEGER, price DOUBLE, orderid INTEGER, item_type TEXT);

-- Waiters: Anna asks for her PIN, Max has none
INSERT INTO Users (User_name, Mobile_password, id, credentials) VALUES
 ('Anna', '1234', '1', 'ORDER,BILL,CANCEL'),
 ('Max', NULL, '2', 'ORDER,BILL');

-- Same names as MasterSyncService.addConfigProperties; type_15 is a custom size (index 15)
INSERT INTO configuration_properties (name, value) VALUES
 ('type_15', '0.3l'), ('type_16', ''), ('type_17', ''), ('type_18', ''), ('type_19', ''), ('type_20', ''),
 ('unit_15', 'l'), ('unit_16', ''), ('unit_17', ''), ('unit_18', ''), ('unit_19', ''), ('unit_20', ''),
 ('mult_15', '0.3'), ('mult_16', ''), ('mult_17', ''), ('mult_18', ''), ('mult_19', ''), ('mult_20', ''),
 ('android_debug', 'off'),
 ('password', '1111'),
 ('enable_android_offline_mode', '0'),
 ('enable_application_update', '0'),
 ('options', ''),
 ('pda_stammk', 'off'),
 ('oman_tables_orderid', 'off');

-- mobilePassword "on" makes LoginActivity check Users.Mobile_password
INSERT INTO OrdermanConfiguration (ordermanConfigurationJson, mobilePassword, server_status) VALUES
 ('{"printLogo":false,"printParty":true,"printTime":true,"printUser":true,"printBillHead1":true,"printTable":true,"useItemColor":true,"customerAddress":"Hauptplatz 1","customerPlace":"1010 Wien","printAddress":true,"reorderPositions":false,"useTableOrderId":false,"bookings":false,"enableFax":false,"billTitle":"Rechnung","customerName":["Gasthaus Demo","",""],"customerHead":["Gasthaus Demo","",""],"customerUid":["ATU12345678","",""],"billHeader":["Gasthaus Demo"],"billFooter":["Danke"],"directBilling":true,"directBillingPrintOrderSlip":false,"forceDirectBilling":false,"forceDirectBillingPrint":false,"enableCopyBill":true,"copyBillDefault":false,"vatDefault":true,"displayRegulars":false,"forceVatReceipt":false,"vatSplit":false,"disallowPartyMove":false,"consumationSlip":false,"currencyCode":"EUR","districtSupport":false,"priceLevel":"price1","printBillHead2":false}', 'on', 'offline');

-- Properties read through SystemService.getProperty (values without quotes, as syncPropertiesBulk stores them)
INSERT INTO properties (name, value, override, hidden) VALUES
 ('language', 'de', 1, 0),
 ('country', 'AT', 1, 0),
 ('options', '', 1, 0),
 ('happyHours', '', 1, 0),
 ('vatRates', '0,10,13,20', 1, 0),
 ('vatRatesIdentifiers', '20,A,10,B,13,C,0,D', 1, 0),
 ('date_format', 'dd.MM.yyyy', 1, 0),
 ('datetime_format', 'dd.MM.yyyy HH:mm', 1, 0),
 ('service_charge', '0', 1, 0),
 ('bill_title', 'Rechnung', 1, 0),
 ('bill_header', 'Gasthaus Demo', 1, 0),
 ('bill_footer', 'Danke', 1, 0),
 ('bill_table', 'on', 1, 0),
 ('bill_partie', 'on', 1, 0),
 ('customer_name', 'Gasthaus Demo', 1, 0),
 ('customer_uid', 'ATU12345678', 1, 0),
 ('customer_address', 'Hauptplatz 1', 1, 0),
 ('customer_place', '1010 Wien', 1, 0),
 ('konsumationsbon', 'off', 1, 0);

-- Table plan: booleans as "true"/"false" text (read with Boolean.parseBoolean), status FREE
INSERT INTO table_layout (id, name) VALUES (1, 'Restaurant'), (2, 'Terrasse');
INSERT INTO table_names (layout_id, table_id, name, person_max, priority, active, smoking, remain, stock, promotion, type, status, status_text, offline_status, deleted, orderId) VALUES
 (1, 1, '1', 4, 0, 'true', 'false', 'false', 0, 'false', 'TABLE', 'FREE', '', 'FREE', 'false', '101'),
 (1, 2, '2', 4, 0, 'true', 'false', 'false', 0, 'false', 'TABLE', 'FREE', '', 'FREE', 'false', '201'),
 (1, 3, '3', 4, 0, 'true', 'false', 'false', 0, 'false', 'TABLE', 'FREE', '', 'FREE', 'false', '301'),
 (1, 4, '4', 6, 0, 'true', 'false', 'false', 0, 'false', 'TABLE', 'FREE', '', 'FREE', 'false', '102'),
 (1, 5, '5', 6, 0, 'true', 'false', 'false', 0, 'false', 'TABLE', 'FREE', '', 'FREE', 'false', '202'),
 (1, 6, '6', 8, 0, 'true', 'false', 'false', 0, 'false', 'TABLE', 'FREE', '', 'FREE', 'false', '302'),
 (2, 7, 'T1', 2, 0, 'true', 'true', 'false', 0, 'false', 'TABLE', 'FREE', '', 'FREE', 'false', '101'),
 (2, 8, 'T2', 2, 0, 'true', 'true', 'false', 0, 'false', 'TABLE', 'FREE', '', 'FREE', 'false', '201');

-- Groups: display is the spinner text, enableModifiers 1/0 as MasterSyncService stores it
INSERT INTO Item_groups (id, name, display, enableModifiers) VALUES
 ('1', 'Getraenke', 'Getraenke', 0),
 ('2', 'Speisen', 'Speisen', 1);

-- Items: the view group and the tax group are the same; ids become view ids
INSERT INTO Item_list (group_id, group_name, item_id, item_name, item_color, display, special_configuration, enableModifiers, vat, group_name2, grouporder, taxGroupId, taxGroupName, taxGroupEnableModifier, taxGroupOrder, connected, description) VALUES
 ('1', 'Getraenke', '101', 'Bier', '#FFD740', 'Bier', NULL, 'false', 20, 'Getraenke', '1', '1', 'Getraenke', 'false', '1', '', 'Maerzen vom Fass'),
 ('1', 'Getraenke', '102', 'Wein', '#FF8A80', 'Wein', NULL, 'false', 20, 'Getraenke', '1', '1', 'Getraenke', 'false', '1', '', 'Gruener Veltliner'),
 ('1', 'Getraenke', '103', 'Mineral', '#80D8FF', 'Mineral', NULL, 'false', 20, 'Getraenke', '1', '1', 'Getraenke', 'false', '1', '', 'Flasche 0.33l'),
 ('1', 'Getraenke', '104', 'Kaffee', '#FFFFFF', 'Kaffee', NULL, 'false', 20, 'Getraenke', '1', '1', 'Getraenke', 'false', '1', '', 'Verlaengerter'),
 ('2', 'Speisen', '201', 'Schnitzel', '#FFD180', 'Schnitzel', NULL, 'true', 10, 'Speisen', '2', '2', 'Speisen', 'true', '2', '', 'Wiener Schnitzel'),
 ('2', 'Speisen', '202', 'Suppe', '#CCFF90', 'Suppe', NULL, 'true', 10, 'Speisen', '2', '2', 'Speisen', 'true', '2', '', 'Tagessuppe'),
 ('2', 'Speisen', '203', 'Apfelstrudel', '#FFFFFF', 'Apfelstrudel', NULL, 'true', 10, 'Speisen', '2', '2', 'Speisen', 'true', '2', '', 'mit Schlag');

-- Prices: slot prN holds the price of size index N-1, standard is the default size index, NULL = no price
INSERT INTO Price (item_id, item_name, type, pr1, pr2, pr3, pr4, pr5, pr6, pr7, pr8, pr9, pr10, pr11, pr12, pr13, pr14, pr15, pr16, pr17, pr18, pr19, pr20, standard) VALUES
 ('101', 'Bier', 'price1', NULL, NULL, NULL, '4.20', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, '3.40', NULL, NULL, NULL, NULL, 3),
 ('102', 'Wein', 'price1', NULL, '3.20', '6.00', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 1),
 ('103', 'Mineral', 'price1', NULL, NULL, NULL, NULL, NULL, NULL, '2.80', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 6),
 ('104', 'Kaffee', 'price1', NULL, NULL, NULL, NULL, NULL, NULL, NULL, '3.00', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 7),
 ('201', 'Schnitzel', 'price1', NULL, NULL, NULL, NULL, NULL, NULL, NULL, '14.50', '10.50', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 7),
 ('202', 'Suppe', 'price1', NULL, NULL, NULL, NULL, NULL, NULL, NULL, '4.80', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 7),
 ('203', 'Apfelstrudel', 'price1', NULL, NULL, NULL, NULL, NULL, NULL, NULL, '4.50', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 7);

INSERT INTO Item_addition (item_id, item_name, id, name) VALUES
 ('201', 'Schnitzel', '1', 'Pommes'),
 ('201', 'Schnitzel', '2', 'Reis'),
 ('201', 'Schnitzel', '3', 'Salat'),
 ('104', 'Kaffee', '4', 'Milch'),
 ('104', 'Kaffee', '5', 'Zucker');

-- Special configuration per group id; ids are unique (they become view ids and name lookups)
INSERT INTO Special_configuration (group_id, id, name, display, position, type) VALUES
 ('1', '621', 'Eis', 'Eis', 1, 'noun'),
 ('1', '622', 'Zitrone', 'Zitrone', 2, 'noun'),
 ('1', '631', 'mit', 'mit', 1, 'preposition'),
 ('1', '632', 'ohne', 'ohne', 2, 'preposition'),
 ('2', '601', 'mit', 'mit', 1, 'preposition'),
 ('2', '602', 'ohne', 'ohne', 2, 'preposition'),
 ('2', '603', 'extra', 'extra', 3, 'preposition'),
 ('2', '611', 'Zwiebel', 'Zwiebel', 1, 'noun'),
 ('2', '612', 'Knoblauch', 'Knoblauch', 2, 'noun'),
 ('2', '613', 'Sauce', 'Sauce', 3, 'noun');

INSERT INTO Customer (title, name1, name2, company, address, postalcode, city, country, id) VALUES
 ('Herr', 'Max', 'Mustermann', 'Mustermann GmbH', 'Ringstrasse 5', '1010', 'Wien', 'AT', '1'),
 ('Frau', 'Erika', 'Musterfrau', '', 'Hauptstrasse 12', '8010', 'Graz', 'AT', '2');
