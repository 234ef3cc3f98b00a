-- Countries for CountrySetting's spinner (SystemService.getCountries reads "name").
-- Runs on every start of the screen, so the table is kept and rows are replaced by id.
CREATE TABLE IF NOT EXISTS country (id INTEGER PRIMARY KEY, name TEXT, code TEXT, currency TEXT);
INSERT OR REPLACE INTO country (id, name, code, currency) VALUES
 (1, 'Austria', 'AT', 'EUR'),
 (2, 'Germany', 'DE', 'EUR'),
 (3, 'India', 'IN', 'INR'),
 (4, 'Slovakia', 'SK', 'EUR'),
 (5, 'Switzerland', 'CH', 'CHF');
