console.log("bundled build");
