// Bundled chart page script: the fallback used when the downloaded web charts are not in use.
// It offers what the app calls on the page: $(fn), $('body').trigger(name), window.extractHtml()
// and the Briratec.* loaders, and shows the data it is given as plain text.
(function () {
  function $(arg) {
    if (typeof arg === 'function') {
      if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', arg);
      } else {
        arg();
      }
      return;
    }
    var nodes = typeof arg === 'string' ? document.querySelectorAll(arg) : [arg];
    return {
      trigger: function (name) {
        for (var i = 0; i < nodes.length; i++) {
          nodes[i].dispatchEvent(new CustomEvent(name));
        }
      }
    };
  }

  function show(id, text) {
    var el = document.getElementById(id);
    if (el) {
      el.textContent = text;
    }
  }

  function json(value) {
    return typeof value === 'string' ? value : JSON.stringify(value);
  }

  window.$ = $;
  window.extractHtml = function () {
    return '<!DOCTYPE html>\n' + document.documentElement.outerHTML;
  };
  window.Briratec = {
    section: null,
    changeSection: function (section) {
      this.section = section;
      show('section', section);
    },
    loadSections: function (sections, locale, period) {
      show('section', json(sections));
    },
    loadActivityData: function (data) {
      show('activity', json(data));
    },
    setTodayActivity: function (walk, run, stairs, minutes, distance, calories) {
      show('today', 'Steps: ' + (walk + run) + ', stairs: ' + stairs + ', minutes: ' + minutes +
          ', distance: ' + distance + ', calories: ' + calories);
    },
    loadGoalsData: function (goals, config) {
      show('goals', json(goals));
    },
    loadSleepData: function (data) {
      show('sleep', json(data));
    },
    setTodaySleep: function (minutes, mood) {
      show('today', 'Sleep: ' + json(minutes) + (mood !== undefined ? ', ' + json(mood) : ''));
    }
  };

  $(function () {
    document.body.addEventListener('js_ready', function () {
      show('status', 'Ready');
    });
    var reload = document.getElementById('reload');
    if (reload) {
      reload.addEventListener('click', function () {
        if (window.briratec && window.briratec.requestReload) {
          window.briratec.requestReload('');
        }
      });
    }
  });
})();
