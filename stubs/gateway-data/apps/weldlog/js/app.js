var welds = [
    { id: "W-001", joint: "Butt", passes: 3 },
    { id: "W-002", joint: "Fillet", passes: 1 }
];
var list = document.getElementById("welds");
welds.forEach(function (weld) {
    var item = document.createElement("li");
    item.textContent = weld.id + ": " + weld.joint + " joint, " + weld.passes + " passes";
    list.appendChild(item);
});
