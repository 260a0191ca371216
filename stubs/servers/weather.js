// Stand-in for the weather API's forecast.json and history.json that WeatherManager reads. It
// answers for the date (`dt`) and place (`q`) asked, in the API's shape, with a day's weather
// worked out from the place's name and the day of the year: a seasonal temperature, Celsius and
// Fahrenheit of the same values, and a condition with its code.
'use strict';

const conditions = [[1000, 'Sunny'], [1003, 'Partly cloudy'], [1006, 'Cloudy'], [1063, 'Patchy rain possible'], [1183, 'Light rain']];

function day(place, date) {
  let seed = 0;
  for (const c of place.toLowerCase()) seed = (seed * 31 + c.charCodeAt(0)) % 997;
  const start = Date.UTC(date.getUTCFullYear(), 0, 0);
  const dayOfYear = Math.floor((date.getTime() - start) / 86400000);
  const maxC = Math.round(12 - 10 * Math.cos(2 * Math.PI * (dayOfYear - 15) / 365) + seed % 7);
  const minC = maxC - 6 - seed % 4;
  const [code, text] = conditions[(seed + dayOfYear) % conditions.length];
  const f = (c) => Math.round((c * 9 / 5 + 32) * 10) / 10;
  return { maxtemp_c: maxC, mintemp_c: minC, maxtemp_f: f(maxC), mintemp_f: f(minC), condition: { text: text, code: code } };
}

module.exports = function (app) {
  for (const name of ['forecast', 'history']) {
    app.get('/v1/' + name + '.json', function (req, res) {
      const date = new Date(req.query.dt + 'T00:00:00Z');
      if (!req.query.q || isNaN(date.getTime())) {
        return res.status(400).json({ error: { code: 1006, message: 'No matching location found.' } });
      }
      res.json({ location: { name: req.query.q },
        forecast: { forecastday: [{ date: req.query.dt, day: day(req.query.q, date) }] } });
    });
  }
};
